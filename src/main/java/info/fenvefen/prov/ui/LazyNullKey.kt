/*
 * A key function that ignores its argument and always returns null.
 */
package info.fenvefen.prov.ui

object LazyNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
