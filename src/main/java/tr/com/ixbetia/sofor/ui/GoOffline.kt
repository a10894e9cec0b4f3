/*
 * Takes the driver offline on the server, stores the returned driver in AppState, then stops
 * DriverService.
 */
package tr.com.ixbetia.sofor.ui

import android.content.Context
import tr.com.ixbetia.sofor.Api
import tr.com.ixbetia.sofor.ApiException
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.DriverService

internal suspend fun goOffline(ctx: Context) {
    try {
        AppState.driver.value = Api.setOnline(false)
    } catch (e: ApiException) {
        AppState.say(e.message ?: "Hata")
    }
    // This stop also runs after an ApiException, whose message, or the "Hata" fallback, is shown
    // first; any other exception skips it.
    DriverService.stop(ctx)
}
