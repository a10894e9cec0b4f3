/*
 * Turns an item index into the content type of the GeoHit there, possibly null.
 */
package tr.com.ixbetia.sofor.ui

import tr.com.ixbetia.sofor.GeoHit

class ContentTypeOfItem(
    private val contentType: (GeoHit) -> Any?,
    private val items: List<GeoHit>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
