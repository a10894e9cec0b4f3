/*
 * Maps a list index to the content type of the Ride at that position, using the captured function.
 */
package tr.com.ixbetia.sofor.ui

import tr.com.ixbetia.sofor.Ride

internal class PaxHistoryContentTypeOf(
    val contentType: (item: Ride) -> Any?,
    val items: List<Ride>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
