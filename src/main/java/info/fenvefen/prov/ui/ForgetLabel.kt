/*
 * Labels a two-step forget action inside a row: it shows "Forget" at first and "Tap again" while
 * the confirmation state reads true.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ForgetLabel(private val confirmForget: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (confirmForget.value) "Tap again" else "Forget")
    }
}
