/*
 * Builds the result screen shown once starter settings have been sent, taking every value from one
 * StarterDone. The status title, the address row and the browser buttons all depend on done.ip,
 * done.mdns and done.note, so the screen still works when no address was found. Links are built
 * with pageUrl and docUrl and opened through openInBrowser. The final button returns control
 * through actions.closeDone.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.provisioning.StarterDone
import info.fenvefen.prov.starter.boardTitle
import info.fenvefen.prov.starter.docUrl
import info.fenvefen.prov.starter.starterTitle
import info.fenvefen.prov.ui.theme.brandRed

@Composable
fun StarterDoneScreen(
    done: StarterDone,
    site: String,
    actions: StarterActions,
) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title reads "ready" only when an address was found and no note came back; any other
        // mix shows "Settings sent".
        Text(
            if (done.ip != null && done.note == null) "The module is ready" else "Settings sent",
            style = MaterialTheme.typography.titleLarge,
        )
        Field("Board", starterTitle(done.board))
        Field("Network", done.mode)
        // Shows the page URL with one trailing slash removed; with a null ip the row reads "not
        // found yet".
        Field("Address", done.ip?.let { pageUrl(it, done.port).removeSuffix("/") } ?: "not found yet")
        if (done.mdns.isNotEmpty()) {
            Field("mDNS name", done.mdns)
        }
        val note = done.note
        if (note != null) {
            Text(note, color = brandRed, style = MaterialTheme.typography.bodyMedium)
        }
        // Prefer the found address; fall back to the mDNS name when there is one.
        val ip1 = done.ip ?: done.mdns.takeIf { it.isNotEmpty() }
        // Both module buttons are left out when there is neither an ip nor a non-empty mDNS name.
        if (ip1 != null) {
            BrandButton(
                onClick = { openInBrowser(context, pageUrl(ip1, done.port)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Open the module page") }
            BrandOutlinedButton(
                onClick = { openInBrowser(context, pageUrl(ip1, done.port, "/#check")) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Check the module") }
        }
        // A blank board, such as "" or "  ", disables the documentation button, but the button is
        // still shown.
        val enabled = !done.board.isBlank()
        BrandOutlinedButton(
            onClick = { openInBrowser(context, docUrl(site, done.doc, done.board)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { Text("${boardTitle(done.board)} documentation") }
        Text(
            "Not every phone browser resolves .local names — if the name does not open, use the address.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Start,
        )
        BrandTextButton(onClick = actions.closeDone) { Text("Flash another") }
    }
}

/**
 * The label and the value each take half the row width, and the value is aligned to the end.
 */
@Composable
private fun Field(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End)
    }
}
