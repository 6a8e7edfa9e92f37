package info.fenvefen.prov.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One icon-button in a screen's top bar: the icon, its accessibility label, and
 * what it does.
 */
data class IconAction(
    val icon: ImageVector,
    val description: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
)
