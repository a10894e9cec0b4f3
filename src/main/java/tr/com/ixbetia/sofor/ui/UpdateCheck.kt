/*
 * Clears the postponed flag, runs an update check, and tells the user when no update is available.
 */
package tr.com.ixbetia.sofor.ui

import tr.com.ixbetia.sofor.AppState
import tr.com.ixbetia.sofor.Updater

internal suspend fun checkForUpdates() {
    Updater.postponed.value = false
    Updater.check()
    if (Updater.available.value == null) AppState.say("Uygulaman güncel")
}
