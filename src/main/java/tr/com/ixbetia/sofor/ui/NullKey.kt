/*
 * A function object that ignores its argument and always returns null.
 */
package tr.com.ixbetia.sofor.ui

object NullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
