/*
 * Turns an item index into the key of the GeoHit there.
 */
package tr.com.ixbetia.sofor.ui

import tr.com.ixbetia.sofor.GeoHit

class KeyOfItem(
    private val key: (GeoHit) -> Any,
    private val items: List<GeoHit>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
