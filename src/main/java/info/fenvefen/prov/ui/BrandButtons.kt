/*
 * The app's three button styles, built on the Material 3 buttons with the brand palette: a filled
 * orange button for the main action of a screen, an outlined one for secondary actions, and a
 * text button for the least prominent ones.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.ui.theme.BrandOrange
import info.fenvefen.prov.ui.theme.BrandSurfaceHigh
import info.fenvefen.prov.ui.theme.BrandText

/** The main action of a screen: white content on brand orange. */
@Composable
fun BrandButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = BrandOrange, contentColor = BrandText),
        content = content,
    )
}

/** A secondary action: white content in an orange outline, grey while disabled. */
@Composable
fun BrandOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = BrandText),
        border = BorderStroke(1.dp, if (enabled) BrandOrange else BrandSurfaceHigh),
        content = content,
    )
}

/** The least prominent action: orange text without a container. */
@Composable
fun BrandTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = BrandOrange),
        content = content,
    )
}
