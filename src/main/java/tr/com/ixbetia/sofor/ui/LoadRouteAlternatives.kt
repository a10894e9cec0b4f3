/*
 * Asks Navigator for route alternatives using the current location value, which may be null.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.runtime.State
import tr.com.ixbetia.sofor.Job
import tr.com.ixbetia.sofor.Navigator

internal suspend fun loadRouteAlternatives(job: Job, myLoc: State<Pair<Double, Double>?>) {
    Navigator.loadAlternatives(job, myLoc.value)
}
