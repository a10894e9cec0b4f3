/*
 * Passes the chosen route index for the job to Navigator.
 */
package tr.com.ixbetia.sofor.ui

import tr.com.ixbetia.sofor.Job
import tr.com.ixbetia.sofor.Navigator

internal suspend fun selectRoute(job: Job, index: Int) {
    Navigator.select(job, index)
}
