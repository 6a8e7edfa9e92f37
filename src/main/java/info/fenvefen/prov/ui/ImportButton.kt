/*
 * Confirm button for an import, driven by shared blob, code and failure states.
 */
package info.fenvefen.prov.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ImportButton(private val onImport: (String, String) -> Boolean, private val onClose: () -> Unit, private val blob: MutableState<String>, private val code: MutableState<String>, private val failed: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Remembered per callback pair, it reads blob and code at click time, closing on success
        // and otherwise marking the import as failed.
        val onClick = remember(onImport, onClose) {
            { if (onImport(blob.value, code.value)) onClose() else failed.value = true }
        }
        // Needs a non-blank blob and a code of exactly 6 characters, so "12345" stays disabled.
        val enabled = blob.value.isNotBlank() && code.value.length == 6
        BrandButton(onClick, enabled = enabled) { Text("Save") }
    }
}
