/*
 * Runs one login from form state holders and reports API failures through the error holder.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.runtime.MutableState

import tr.com.ixbetia.sofor.ApiException
import tr.com.ixbetia.sofor.PaxState

internal suspend fun loginAttempt(name: MutableState<String>, phone: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    // Only trimmed copies are sent; the holders keep their spaces.
    try { PaxState.login(name.value.trim(), phone.value.trim()) }
    catch (e: ApiException) { error.value = e.message } finally { busy.value = false }
}
