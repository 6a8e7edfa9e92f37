/*
 * Builds two Compose UI pieces: a five-destination bottom navigation bar and an overflow dropdown
 * menu. MainNav lays out fixed destinations in a fixed order, each drawn by NavRow, which marks
 * the item equal to current as selected and passes taps to onSelect with that item. The caller
 * owns current and must recompose with a new value for the highlight to move. OverflowMenu keeps
 * its own open flag, shows a three-dot button with an optional red dot, and lists BarAction
 * entries, closing the menu before running an entry's click.
 */
package info.fenvefen.prov.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.ui.theme.BrandOrange
import info.fenvefen.prov.ui.theme.BrandRed

// ── Bottom navigation bar ────────────────────────────────────────────────────

@Composable
fun MainNav(
    current: NavItem,
    siteEnabled: Boolean,
    newsBadge: Boolean,
    onSelect: (NavItem) -> Unit,
) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.background) {
        NavRow(NavItem.HOME,    Icons.Filled.Home,         "Home",    current, true,        false,     onSelect)
        // Only Site can be turned off; with siteEnabled false the item is drawn disabled and does
        // not respond to taps.
        NavRow(NavItem.SITE,    Icons.Filled.Place,        "Site",    current, siteEnabled, false,     onSelect)
        // Only News can carry the pulsing badge; the other rows pass false.
        NavRow(NavItem.NEWS,    Icons.Filled.Star,         "News",    current, true,        newsBadge, onSelect)
        NavRow(NavItem.RECORDS, Icons.AutoMirrored.Filled.List, "Records", current, true,   false,     onSelect)
        NavRow(NavItem.SHARE,   Icons.Filled.Share,         "Share",   current, true,       false,     onSelect)
    }
}

@Composable
private fun RowScope.NavRow(
    item: NavItem,
    icon: ImageVector,
    label: String,
    current: NavItem,
    enabled: Boolean,
    badge: Boolean,
    onSelect: (NavItem) -> Unit,
) {
    // Selection is plain equality with current, and tapping only reports the item, so the
    // highlight stays put until the caller supplies the new current.
    NavigationBarItem(
        selected = current == item,
        onClick  = { onSelect(item) },
        icon = {
            if (badge) {
                // Pulsing tint to draw attention to unread news
                val transition = rememberInfiniteTransition(label = "news")
                // Alpha runs from 0.45 to 1 over 1300 ms and then back, so one full pulse takes
                // 2600 ms. The transition exists only while badge is true, so clearing the badge
                // drops this branch and stops the animation.
                val alpha by transition.animateFloat(
                    initialValue = 0.45f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(1300, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                    label = "newsAlpha",
                )
                // When badged, the content description gains a suffix so screen readers announce
                // the new content; the unbadged branch uses the bare label and default tint.
                Icon(icon, contentDescription = "$label — something new",
                    tint = BrandOrange.copy(alpha = alpha))
            } else Icon(icon, label)
        },
        label   = { Text(label, maxLines = 1) },
        enabled = enabled,
        alwaysShowLabel = true,
        colors  = NavigationBarItemDefaults.colors(
            selectedIconColor   = MaterialTheme.colorScheme.onSurface,
            selectedTextColor   = MaterialTheme.colorScheme.onSurface,
            indicatorColor      = MaterialTheme.colorScheme.surfaceVariant,
            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    )
}

// ── Overflow menu ────────────────────────────────────────────────────────────

@Composable
fun OverflowMenu(items: List<BarAction>, badge: Boolean = false) {
    // An empty list draws nothing at all, not even the button.
    if (items.isEmpty()) return
    // Open state is remembered per call site, so it starts closed whenever the menu re-enters
    // composition.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true },
            modifier = Modifier.size(36.dp)) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.MoreVert, "More", Modifier.size(20.dp), Color.White)
                // The dot is 6 dp, nudged 5 dp right and 3 dp up past the icon's top-end corner.
                if (badge) Box(
                    Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-3).dp)
                        .size(6.dp).background(BrandRed, CircleShape))
            }
        }
        // Tapping outside or pressing back only closes the menu; no action runs.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Entries appear in list order.
            items.forEach { action ->
                DropdownMenuItem(
                    text    = { action.label() },
                    enabled = action.enabled,
                    onClick = { open = false; action.onClick() },
                )
            }
        }
    }
}
