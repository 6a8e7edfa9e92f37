/*
 * The content of the button on a starter card that opens the module's own page: the generic
 * module glyph and the words "Module page".
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.starter.GlazeKind

/**
 * Button content for the page of the module of [kind]. The card names the board's own module
 * (EXPRESS), whose page is the module page; any other kind is named as its GLAZE module.
 */
@Composable
fun ModuleLabel(kind: GlazeKind) {
    Icon(ModuleIcons.UnknownKind, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (kind == GlazeKind.EXPRESS) "Module page" else "GLAZE module", maxLines = 1)
}
