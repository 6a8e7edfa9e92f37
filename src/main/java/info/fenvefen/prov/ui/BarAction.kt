/*
 * One entry of a screen's overflow menu, as BrandHeader hands it to OverflowMenu.
 */
package info.fenvefen.prov.ui

import androidx.compose.runtime.Composable

/**
 * An overflow-menu entry: what it shows, whether it can be picked, and what it does.
 */
data class BarAction(
    /** The entry's content, usually one Text. */
    val label: @Composable () -> Unit,
    /** A disabled entry is drawn greyed out and ignores taps. */
    val enabled: Boolean = true,
    /** Runs after the menu has closed. */
    val onClick: () -> Unit,
)
