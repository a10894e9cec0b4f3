/*
 * Function object that ignores its argument and returns null for every item.
 */
package tr.com.ixbetia.sofor.ui

internal class PaxHistoryNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
