/*
 * Maps a list index to the key of the Ride at that position; an out-of-range index throws.
 */
package tr.com.ixbetia.sofor.ui

import tr.com.ixbetia.sofor.Ride

internal class PaxHistoryKeyOf(
    val key: (item: Ride) -> Any?,
    val items: List<Ride>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
