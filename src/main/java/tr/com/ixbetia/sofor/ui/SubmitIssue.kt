/*
 * Sends a driver's report to the server. In "issue" mode it files an issue; otherwise it releases
 * the job, clears it and refreshes state.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.runtime.MutableState
import tr.com.ixbetia.sofor.Api
import tr.com.ixbetia.sofor.ApiException
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.Job

internal suspend fun submitIssue(
    job: Job,
    onClose: () -> Unit,
    mode: MutableState<String>,
    type: MutableState<String>,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Any mode other than "issue" releases the job.
        if (mode.value == "issue") {
            Api.reportIssue(
                type.value,
                text.value.trim(),
                job.id,
            )
            AppState.say("Merkeze bildirildi")
        } else {
            Api.releaseJob(job.id, text.value.trim())
            AppState.job.value = null
            AppState.say("İşi bıraktın, merkeze iletildi")
            AppState.refresh()
        }
        onClose()
    } catch (e: ApiException) {
        AppState.say(e.message ?: "Gönderilemedi")
    } finally {
        // Runs after success or any failure, so the busy flag is always cleared.
        busy.value = false
    }
}
