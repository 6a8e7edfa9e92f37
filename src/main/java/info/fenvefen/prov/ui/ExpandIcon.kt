/*
 * Draws a 20 dp white arrow whose direction and accessibility text follow a shared Boolean state.
 * The state is only read here, so whatever toggles it elsewhere drives recomposition.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ExpandIcon(private val expanded: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // When the state reads true, the arrow points up and reads "Hide details". Otherwise it
        // points down and reads "Show details".
        val v = if (expanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown
        val cd = if (expanded.value) "Hide details" else "Show details"
        Icon(
            v,
            cd,
            Modifier.size(20.dp),
            tint = Color.White,
        )
    }
}
