/*
 * Shows "Hide" while the shared state reads true and "Passwords" otherwise, as text inside a row
 * such as button content.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasswordsLabel(private val shown: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (shown.value) "Hide" else "Passwords")
    }
}
