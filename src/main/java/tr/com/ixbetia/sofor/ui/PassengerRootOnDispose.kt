/*
 * Implements the Compose effect-cleanup contract, so the work on disposal goes to the shared
 * PaxState object and this class holds no state of its own.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.runtime.DisposableEffectResult

import tr.com.ixbetia.sofor.PaxState

/**
 * Stops the passenger polling when the passenger root leaves the composition.
 */
internal class PassengerRootOnDispose : DisposableEffectResult {
    override fun dispose() = PaxState.stopPolling()
}
