/*
 * Runs once at process start, initializing preferences, app state, passenger state and
 * notification channels in sequence.
 */
package tr.com.ixbetia.sofor

import android.app.Application

class SoforApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        AppState.init(this)
        PaxState.init()
        Notifications.createChannels(this)
    }
}
