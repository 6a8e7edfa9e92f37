/*
 * Draws the app's branded header: a reusable logo image, plus a header that centers a fixed title
 * over a caller-supplied subtitle and overlays trailing actions at the right edge. Because both
 * the text column and the action row are children of one Box, the title is centered on the full
 * row width no matter how many actions sit on the right.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.fenvefen.prov.R

/**
 * The size argument is taken as dp, so the default of 28 yields a 28dp square logo.
 */
@Composable
fun FenvefenMark(modifier: Modifier = Modifier, size: Int = 28) {
    Image(
        painter = painterResource(R.drawable.ic_fenvefen_logo),
        contentDescription = "FENVEFEN",
        modifier = modifier.size(size.dp),
    )
}

/**
 * Brand header.
 * Title is centered across the full row width. Subtitle sits below.
 *
 * [iconActions]: icon-only buttons on the right edge.
 * [barActions]: entries of the overflow menu after the icon buttons.
 */
@Composable
fun BrandHeader(
    subtitle: String,
    modifier: Modifier = Modifier,
    iconActions: List<IconAction> = emptyList(),
    barActions: List<BarAction> = emptyList(),
) {
    // The tint is fixed white rather than read from the theme, so icons keep the same color under
    // any color scheme.
    val headerFg = Color.White

    // Box stacks its children in the same area, so the action row is drawn over the title column
    // instead of pushing it left.
    Box(modifier = modifier.fillMaxWidth().padding(bottom = 4.dp)) {
        // Centered title + subtitle
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "FENVEFEN",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 3.sp,
            )
            // The subtitle is capped at two lines, and the column's 48dp horizontal padding
            // narrows the text on both sides.
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }

        // Trailing icon buttons and overflow menu
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One 36dp button is drawn per action, in list order and spaced 4dp apart, and a
            // disabled button ignores clicks.
            iconActions.forEach { action ->
                IconButton(
                    onClick = action.onClick,
                    modifier = Modifier.size(36.dp),
                    enabled = action.enabled,
                ) {
                    // A disabled action's icon is drawn at 40% alpha of the white tint.
                    Icon(
                        action.icon, action.description, Modifier.size(20.dp),
                        tint = if (action.enabled) headerFg else headerFg.copy(alpha = 0.4f),
                    )
                }
            }

            // Called after the icon loop, so the overflow menu is the rightmost element of the
            // row.
            OverflowMenu(barActions)
        }
    }
}
