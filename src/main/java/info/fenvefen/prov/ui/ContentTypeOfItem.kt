/*
 * Maps an index to contentType(items[index]); an out-of-range index throws.
 */
package info.fenvefen.prov.ui

class ContentTypeOfItem(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
