/*
 * Sends a ride request between two places with the trimmed note, stores the returned ride in
 * PaxState and clears dismissedId. An ApiException is shown as a long toast instead of being
 * rethrown.
 */
package tr.com.ixbetia.sofor.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import tr.com.ixbetia.sofor.ApiException
import tr.com.ixbetia.sofor.PaxApi
import tr.com.ixbetia.sofor.PaxPlace
import tr.com.ixbetia.sofor.PaxState

internal suspend fun submitPaxRequest(
    from: PaxPlace,
    to: PaxPlace,
    ctx: Context,
    note: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        PaxState.ride.value = PaxApi.request(from, to, note.value.trim())
        PaxState.dismissedId.value = null
    } catch (e: ApiException) {
        Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success and on every failure, so busy is reset even when another exception type
        // propagates.
        busy.value = false
    }
}
