/*
 * Reports pickup and replaces the current job with the server's returned job.
 */
package tr.com.ixbetia.sofor.ui

import tr.com.ixbetia.sofor.Api
import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.Job

internal suspend fun markJobPickedUp(job: Job) {
    AppState.job.value = Api.pickedUp(job.id)
}
