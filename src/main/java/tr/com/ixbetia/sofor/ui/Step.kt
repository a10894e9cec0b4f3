/*
 * Pairs a label with a done flag; equal when both fields match.
 */
package tr.com.ixbetia.sofor.ui

internal data class Step(val label: String, val done: Boolean)
