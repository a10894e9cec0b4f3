/*
 * Errors from cancel or refresh are caught and shown, so the calling coroutine is not ended by an
 * ApiException.
 */
package tr.com.ixbetia.sofor.ui

import android.content.Context
import android.widget.Toast

import tr.com.ixbetia.sofor.ApiException
import tr.com.ixbetia.sofor.PaxApi
import tr.com.ixbetia.sofor.PaxState
import tr.com.ixbetia.sofor.Ride

// Cancels the active ride, then reloads passenger state; API errors are shown as a toast.
internal suspend fun cancelActiveRide(active: Ride, ctx: Context) {
    try {
        PaxApi.cancel(active.id)
        // Skipped when cancel throws, so state is reloaded only after a successful cancel.
        PaxState.refresh()
    } catch (e: ApiException) { Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show() }
}
