/*
 * One promotion item from the catalog as a card: its cached image when there is one, its title and
 * text. Tapping the card opens the item's link in the browser; an item without a link is not
 * tappable.
 */
package info.fenvefen.prov.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.promo.Catalog

/** Shows [item]; without an image, or with one that does not decode, the card is text only. */
@Composable
fun PromoCard(item: Catalog.Item, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Decoded once per file rather than on every recomposition.
    val image = remember(item.image) {
        item.image?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
    }
    Card(
        modifier.fillMaxWidth()
            .clickable(enabled = item.link.isNotBlank()) { openInBrowser(context, item.link) },
    ) {
        image?.let {
            Image(
                it,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleMedium)
            if (item.text.isNotBlank()) {
                Text(
                    item.text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
