/*
 * Maps an index to key(items[index]); an index outside items throws.
 */
package info.fenvefen.prov.ui

class KeyOfItem(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
