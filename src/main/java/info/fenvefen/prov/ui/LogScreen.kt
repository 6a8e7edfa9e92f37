/*
 * Shows two device log lists behind a pair of filter chips, only one list at a time. The caller
 * supplies both lists and a loading flag, and this screen only reads them. A remembered flag picks
 * the visible list. A `when` chooses between a spinner, an empty-state note or a lazy list. Each
 * list row shows a header of entry number and time, with the message text below it.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.device.LogEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Exposes the device's two persistent-log rings (System / Events). */
@Composable
fun LogScreen(systemLog: List<LogEntry>, eventLog: List<LogEntry>, loading: Boolean) {
    // Held with `remember`, not `rememberSaveable`, so the tab returns to System whenever this
    // composable leaves the composition.
    var showEvents by remember { mutableStateOf(false) }
    val shown = if (showEvents) eventLog else systemLog
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Chip labels show each full list's size, whichever tab is selected.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = !showEvents,
                onClick = { showEvents = false },
                label = { Text("System (${systemLog.size})") },
            )
            FilterChip(
                selected = showEvents,
                onClick = { showEvents = true },
                label = { Text("Events (${eventLog.size})") },
            )
        }
        when {
            // Checked first, so while loading the spinner replaces even a non-empty list.
            loading -> CircularProgressIndicator()
            // Only the System tab gets the firmware hint when its list is empty.
            shown.isEmpty() && !showEvents ->
                Text(
                    "Empty. Firmware older than 24.08.2026 does not serve the system ring — the events " +
                        "tab still works.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            // Reached only on the Events tab with no entries.
            shown.isEmpty() ->
                Text(
                    "Empty.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            else ->
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Key includes the tab, so the same num in both rings gives distinct keys.
                    items(shown, key = { "${showEvents}_${it.num}" }) { e ->
                        Column(Modifier.fillMaxWidth().padding(8.dp)) {
                            // Header line, for example "#12 · 05.03 14:07:09"; an entry without a
                            // time shows "no time".
                            Text(
                                "#${e.num} · ${e.unixTime?.let { stamp(it) } ?: "no time"}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(e.text, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
        }
    }
}

/**
 * Turns Unix seconds into "dd.MM HH:mm:ss" with no year. Multiplying by `1000L` widens to Long
 * before the product can overflow Int. For example, 86400 becomes "02.01 00:00:00".
 */
private fun stamp(unix: Int): String {
    val f = SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault())
    // Fixed to UTC, so the shown times ignore the device's own time zone.
    f.timeZone = TimeZone.getTimeZone("UTC")
    return f.format(Date(unix * 1000L))
}
