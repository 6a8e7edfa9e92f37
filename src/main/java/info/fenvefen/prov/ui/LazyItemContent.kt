/*
 * Renders one lazy-list row: it casts the element at index to Passports.Entry and shows a
 * PassportCard with the three callbacks passed unchanged.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import info.fenvefen.prov.security.Passports

class LazyItemContent(private val items: List<*>, private val onForget: (String) -> Unit, private val onExport: (String) -> Pair<String, String>?, private val onOpenLan: (String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An element that is not an Entry makes this cast throw ClassCastException.
        val entry = items[index] as Passports.Entry
        PassportCard(entry, onForget, onExport, onOpenLan)
    }
}
