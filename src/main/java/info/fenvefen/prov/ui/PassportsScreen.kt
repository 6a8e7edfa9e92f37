/*
 * Shows the stored per-module records as a list of collapsible cards, and opens dialogs that move
 * a record between phones as a text blob plus a separate six-character code. PassportsScreen owns
 * only the flag for the receive dialog. Every change to the data goes out through the onForget,
 * onExport, onImport and onOpenLan callbacks, so the list only changes when the caller passes in
 * new entries. Each card keeps its own UI state in remember, and the LazyColumn keys cards by
 * bssid so that state stays with its module. onExport supplies the blob and code that a card
 * displays and shares, and onImport takes both back and reports success as a Boolean.
 */
package info.fenvefen.prov.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.security.Transfer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The list of remembered modules. Each card is collapsed by default;
 * expanding it shows the details, and the passwords only on request.
 */
@Composable
fun PassportsScreen(
    entries: List<Passports.Entry>,
    onForget: (bssid: String) -> Unit,
    onExport: (bssid: String) -> Pair<String, String>?,
    onImport: (blob: String, code: String) -> Boolean,
    onOpenLan: (String) -> Unit,
) {
    // The receiving end of sending a record.
    var showReceive by remember { mutableStateOf(false) }
    // The dialog is composed outside the Column so it overlays the list. Closing it only clears
    // the flag; an imported record appears only if the caller then passes updated entries.
    if (showReceive) {
        ReceiveDialog(
            onImport = onImport,
            onClose = { showReceive = false },
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With no entries, the LazyColumn is not composed at all, and only the hint and the
        // receive button remain.
        if (entries.isEmpty()) {
            Text(
                "Empty. A record is written when a module answers — that is, when the passwords you entered turned out to be right.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Text(
                "Keep the paper record as well: a lost phone or a forgotten app password leaves no way to read these.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by bssid keeps each card's remembered state (expanded, passwords shown,
                // forget armed, send dialog open) with its module when entries are added, removed
                // or reordered. Two entries sharing a bssid would give duplicate keys, which
                // LazyColumn rejects.
                items(entries, key = { it.bssid }) { entry ->
                    PassportCard(entry, onForget, onExport, onOpenLan)
                }
            }
        }
        // This button sits after the if/else, so a record can be received even while the list is
        // empty.
        BrandOutlinedButton(onClick = { showReceive = true }) { Text("Receive a record") }
    }
}

/**
 * Receiving end of sending a record. The text arrives in a message, the code
 * is read over the phone, and neither is worth anything without the other.
 */
@Composable
private fun ReceiveDialog(
    onImport: (blob: String, code: String) -> Boolean,
    onClose: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // Start from the clipboard if it already holds a record; Paste re-reads it.
    var blob by remember {
        // The remember block runs once each time the dialog enters composition, so the clipboard
        // is read only on opening. Text failing looksLikeRecord leaves blob empty instead of
        // holding unrelated clipboard content, and the check runs on the untrimmed text.
        mutableStateOf(
            clipboard.getText()?.text?.takeIf { Transfer.looksLikeRecord(it) }?.trim().orEmpty()
        )
    }
    // The code is held apart from the record and is wiped on every Save attempt, so after a
    // rejected attempt it must be typed again.
    var code by remember { mutableStateOf("") }
    // Only a rejected Save sets this flag. Editing the code or pressing Paste clears it, so the
    // error line always refers to the latest attempt.
    var failed by remember { mutableStateOf(false) }

    // Save is enabled only with a non-empty blob and exactly six code characters. Its handler
    // copies both values, clears the code, and then calls onImport: true closes the dialog, false
    // shows the error.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Receive a record") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "The text comes in a message, the code comes by voice. That is the whole point: an intercepted message is useless without the code.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The record itself is never shown - only whether it is there.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        when {
                            // Only the length is shown, for example "Record ready — 412
                            // characters", so the record's contents never appear on screen.
                            blob.isEmpty() -> "No record in the clipboard"
                            else -> "Record ready — ${blob.length} characters"
                        },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Paste takes any clipboard text, trimmed, without the looksLikeRecord filter
                    // used on opening. An empty clipboard sets blob to "", which disables Save.
                    BrandTextButton(
                        onClick = {
                            blob = clipboard.getText()?.text?.trim().orEmpty()
                            failed = false
                        },
                    ) { Text("Paste") }
                }
                // Each edit is normalised in order: uppercase, keep only letters and digits, cut
                // to six. For example, "ab-3 x9z" becomes "AB3X9Z", and a seventh character is
                // dropped.
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        code = it.uppercase()
                            .filter { c -> c.isLetterOrDigit() }
                            .take(6)
                        failed = false
                    },
                    label = { Text("Code") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The hint names both failure causes because a single Boolean from onImport cannot
                // tell a wrong code from a truncated record.
                if (failed) {
                    Text(
                        "Did not open. Check the code, and that the whole message was copied.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            BrandButton(
                enabled = blob.isNotEmpty() && code.length == 6,
                onClick = {
                    val record = blob
                    val key = code
                    code = ""
                    if (onImport(record, key)) onClose() else failed = true
                },
            ) { Text("Save") }
        },
        dismissButton = {
            BrandTextButton(onClick = onClose) { Text("Close") }
        },
    )
}

/**
 * A single module's card. The header row opens the module through onOpenLan, and a separate arrow
 * toggles the details section. Passwords, sending and forgetting are reachable only from that
 * details section.
 */
@Composable
private fun PassportCard(
    entry: Passports.Entry,
    onForget: (bssid: String) -> Unit,
    onExport: (bssid: String) -> Pair<String, String>?,
    onOpenLan: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Passwords are hidden by default and stay hidden until the user asks. Collapsing the card
    // does not reset this flag, so reopening it shows them again if they were shown.
    var shown by remember { mutableStateOf(false) }
    // Once set, this flag stays true for the life of the card, so a later press forgets without
    // asking again.
    var confirmForget by remember { mutableStateOf(false) }
    // The record and its code while the send dialog is open.
    var sending by remember { mutableStateOf<Pair<String, String>?>(null) }
    val context = LocalContext.current

    // The dialog exists only while sending holds a pair. Cancel, dismiss and a completed share all
    // set it back to null.
    sending?.let { (blob, code) ->
        AlertDialog(
            onDismissRequest = { sending = null },
            title = { Text("Send ${entry.host.ifEmpty { entry.ssid }}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Read this code out to the other technician over the phone. Do NOT send it in the same message — the text below is useless without it.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The code is displayed large so it can be read aloud; it is never put into
                    // the share intent.
                    Text(code, style = MaterialTheme.typography.headlineMedium)
                }
            },
            confirmButton = {
                BrandButton(
                    onClick = {
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // Only the blob goes into the plain-text extra. The chooser lets the
                            // user pick any messaging app.
                            putExtra(Intent.EXTRA_TEXT, blob)
                        }
                        context.startActivity(
                            Intent.createChooser(share, "Send the record"),
                        )
                        sending = null
                    },
                ) { Text("Send the record…") }
            },
            dismissButton = {
                BrandTextButton(onClick = { sending = null }) { Text("Cancel") }
            },
        )
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            // Tapping anywhere on the row except the arrow button calls onOpenLan, because the
            // IconButton consumes its own clicks.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenLan(entry.bssid) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        entry.host.ifEmpty { entry.ssid },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Empty parts are skipped before joining. For example, ssid "Net1", ip "" and
                    // an empty projectId give "Net1 · no site yet".
                    val detail = listOf(
                        entry.ssid.takeIf { it.isNotBlank() },
                        entry.ip.takeIf { it.isNotBlank() },
                        "no site yet".takeIf { entry.projectId.isEmpty() },
                    ).filterNotNull().joinToString(" · ")
                    Text(
                        detail,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        imageVector = if (expanded) Icons.Rounded.KeyboardArrowUp
                        else Icons.Rounded.KeyboardArrowDown,
                        contentDescription = if (expanded) "Hide details" else "Show details",
                    )
                }
            }

            if (expanded) {
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    HorizontalDivider(modifier = Modifier.padding(bottom = 4.dp))
                    // updatedAt is passed to format, which treats it as milliseconds since the
                    // epoch.
                    Text(
                        "BSSID ${entry.bssid} · saved ${format(entry.updatedAt)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // An empty ip is what triggers the hint; the same empty ip is also left out of
                    // the header detail line.
                    if (entry.ip.isEmpty()) {
                        Text(
                            "No address on the site network yet — connect through the access point once and it will be remembered.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (shown) {
                        // These three values are only composed while shown is true, so they are
                        // absent from the UI tree otherwise.
                        Text("Access point: ${entry.apPassword}", style = MaterialTheme.typography.bodyMedium)
                        Text("User: ${entry.user}", style = MaterialTheme.typography.bodyMedium)
                        Text("Password: ${entry.password}", style = MaterialTheme.typography.bodyMedium)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        BrandTextButton(
                            onClick = { shown = !shown },
                        ) { Text(if (shown) "Hide" else "Show passwords") }
                        // onExport is called on every press, and its pair opens the send dialog
                        // straight away; a null (no such record) opens nothing.
                        BrandTextButton(
                            onClick = { sending = onExport(entry.bssid) },
                        ) { Text("Send…") }
                        // The first press only arms the button; the second forgets.
                        BrandTextButton(
                            onClick = {
                                if (confirmForget) onForget(entry.bssid) else confirmForget = true
                            },
                        ) { Text(if (confirmForget) "Really forget?" else "Forget") }
                    }
                }
            }
        }
    }
}

/**
 * Renders epoch milliseconds as day.month.year and 24-hour time in the default time zone. A new
 * SimpleDateFormat is built on each call, and that class is not thread-safe to share.
 */
private fun format(at: Long): String =
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(at))
