/*
 * The news screen: every promo item of the catalog as a PromoCard, in the order the feed lists
 * them. Tapping an item with a link opens it in the browser (PromoCard does that). It only
 * reads the items; opening it and refreshing the feed are the view model's.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.promo.Catalog

/** Lists [items]; with none, a short note says so. */
@Composable
fun NewsScreen(items: List<Catalog.Item>) {
    if (items.isEmpty()) {
        Text(
            "No news yet.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        items(items) { PromoCard(it) }
    }
}
