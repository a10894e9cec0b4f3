/*
 * Completes the job, clears it, stores the result and adds one job and its price to today's
 * totals.
 */
package tr.com.ixbetia.sofor.ui

import tr.com.ixbetia.sofor.Api
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.Job

internal suspend fun completeJob(job: Job) {
    val result = Api.complete(job.id, null)
    AppState.job.value = null
    AppState.finished.value = result
    val today = AppState.today.value
    // A null price adds 0.0.
    AppState.today.value = (today.first + 1) to (today.second + (result.price ?: 0.0))
    AppState.refresh()
}
