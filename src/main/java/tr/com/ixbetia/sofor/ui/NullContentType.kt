/*
 * A function object that ignores its argument and always returns null.
 */
package tr.com.ixbetia.sofor.ui

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
