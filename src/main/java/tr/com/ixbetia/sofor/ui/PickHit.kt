/*
 * Zero-argument click callback that passes one stored GeoHit to onPick.
 */
package tr.com.ixbetia.sofor.ui

import tr.com.ixbetia.sofor.GeoHit

internal class PickHit(
    private val onPick: (GeoHit) -> Unit,
    private val hit: GeoHit
) : () -> Unit {
    override fun invoke() { onPick(hit) }
}
