/*
 * Turns off the view's keep-screen-on flag when the Compose effect is disposed.
 */
package tr.com.ixbetia.sofor.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class HomeScreenDisposeEffect(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
