/*
 * The grid of small fact tiles at the top of a module card: each tile has a title, a value, and
 * optionally an icon and a warning colour. Tiles sit two to a row; an odd last tile takes the
 * whole row.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.ui.theme.BrandOrange

/** One fact on a card. */
data class Tile(
    val title: String,
    val value: String,
    /** Draws the value in brand orange, for a state that needs attention. */
    val warn: Boolean = false,
    /** Drawn before the value when set. */
    val icon: ImageVector? = null,
)

/** Lays [tiles] out in list order, two to a row. */
@Composable
fun StateTiles(tiles: List<Tile>) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = 2,
    ) {
        tiles.forEach { tile ->
            Card(Modifier.weight(1f)) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(
                        tile.title,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        val color = if (tile.warn) BrandOrange else Color.Unspecified
                        tile.icon?.let {
                            Icon(it, null, Modifier.size(16.dp),
                                tint = if (tile.warn) BrandOrange else MaterialTheme.colorScheme.onSurface)
                        }
                        Text(
                            tile.value,
                            color = color,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
