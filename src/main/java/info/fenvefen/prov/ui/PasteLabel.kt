/*
 * Shows "Paste" while blob is empty and "Repaste" once it holds any text, including whitespace, as
 * row content.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasteLabel(private val blob: MutableState<String>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (blob.value.isEmpty()) "Paste" else "Repaste")
    }
}
