/*
 * Renders the card for one configured starter-kit module as a fixed column of sections: device,
 * health, network, firmware, files and logs, and about. Everything shown is read from the
 * StarterUi, the ModuleState and the optional host. Actions either go to the caller's callbacks or
 * open one of the module's pages in the browser, built from the host and the module's port. The
 * only local state is whether the address menu is open. Private helpers format the uptime and the
 * network mode, and a firmware confirmation dialog is built from an OtaState.
 */
package info.fenvefen.prov.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.provisioning.OtaState
import info.fenvefen.prov.provisioning.StarterUi
import info.fenvefen.prov.starter.BoardInfo
import info.fenvefen.prov.starter.docUrl
import info.fenvefen.prov.ui.theme.BrandRed

/** A configured starter-kit card. */
@Composable
fun StarterCard(
    ui: StarterUi,
    host: String?,
    state: ModuleState,
    otaBusy: Boolean,
    otaProgress: Float,
    onCheckCloseFailures: () -> Unit,
    onRebootHeals: () -> Unit,
    onPickFirmware: () -> Unit,
) {
    val context = LocalContext.current
    // Board info can be null for an unknown SKU, so every use below falls back: the title to a
    // generic name, the type line to the raw SKU id, and the docs link to no board document.
    val info = boardInfo(ui.skuId)

    // The module's own pages, opened in the browser; the default address is used until the host is known.
    val onOpenPage: () -> Unit = { openInBrowser(context, pageUrl(host ?: "192.168.0.1", state.net.port)) }
    val onOpenCheck: () -> Unit = { openInBrowser(context, pageUrl(host ?: "192.168.0.1", state.net.port, "/#check")) }
    val onFiles: () -> Unit = { openInBrowser(context, pageUrl(host ?: "192.168.0.1", state.net.port, "/#files")) }
    val onAbout: () -> Unit = { openInBrowser(context, pageUrl(host ?: "192.168.0.1", state.net.port, "/#about")) }
    // The docs link is built from the site, the board's document and the board id, so it works
    // even before the host is known.
    val onDocs: () -> Unit = { openInBrowser(context, docUrl(ui.site, info?.doc ?: "", otaBoardId)) }

    SectionHeader("This device")

    Text(
        info?.name ?: "Starter kit",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
    // The firmware build, falling back to the release id.
    val build = state.build.takeIf { it.isNotEmpty() } ?: state.version.releaseId
    // The line is left out entirely when both the build and the release id are empty; with an
    // empty build and a release id of r12 it shows "Firmware r12".
    if (build.isNotEmpty()) {
        Text("Firmware $build", style = MaterialTheme.typography.bodySmall)
    }
    // The tappable address and its menu appear only once a host is known, while the page buttons
    // further down always work through the fallback address.
    if (host != null) {
        Box {
            // The flag is remembered inside this block, so it survives recomposition but starts
            // closed again if the host goes null and comes back; both menu items close the menu
            // before they act.
            var menuOpen by remember { mutableStateOf(false) }
            TextButton(onClick = { menuOpen = true }) {
                Text("Address: $host", color = BrandRed)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text("Copy") },
                    onClick = {
                        menuOpen = false
                        copyToClipboard(context, host)
                    },
                )
                DropdownMenuItem(
                    text = { Text("Open device page") },
                    onClick = {
                        menuOpen = false
                        onOpenPage()
                    },
                )
            }
        }
    }
    // The uptime line is shown only when the module has reported system info.
    state.system?.let { s ->
        Text(
            "Up ${uptimeText(s.uptimeS)} · ${s.rebootReason}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    FilledTonalButton(onClick = onOpenPage, modifier = Modifier.fillMaxWidth()) {
        Text("Open device page in browser")
    }

    SectionHeader("Health")
    // No connection error is passed here, so the health card gets only the module state.
    HealthCard(state, connectionError = null)
    // Close failures in the last 10 minutes, highlighted when there are any.
    val closeFailures = state.io?.closeFailures10m ?: 0
    // A missing io report counts as zero and uses the muted colour; any count above zero, such as
    // 3, switches to the error colour.
    Text(
        "Recent close failures: $closeFailures (10 min)",
        color = if (closeFailures > 0) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    FilledTonalButton(onClick = onCheckCloseFailures, modifier = Modifier.fillMaxWidth()) {
        Text("Check close failures now")
    }

    SectionHeader("Network")
    // A null IP reads "no IP yet", and modeTitle shows every unrecognised mode as access point
    // only.
    Text(
        "${modeTitle(state.net.mode)} · ${state.net.ip ?: "no IP yet"}",
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        "To switch network type or reconfigure, change the phone's Wi-Fi to the module's " +
            "access point (${ui.apSsid}) first, then open the device page in the browser.",
        style = MaterialTheme.typography.bodySmall,
    )
    FilledTonalButton(onClick = onOpenPage, modifier = Modifier.fillMaxWidth()) {
        Text("Open device page in browser")
    }

    SectionHeader("Firmware")
    // Firmware upload is offered only for boards that have channels configured.
    if (ui.channels.isNotEmpty()) {
        // The upload button is disabled while a transfer runs, so a second file cannot be picked
        // mid-upload.
        FilledTonalButton(
            onClick = onPickFirmware,
            enabled = !otaBusy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Upload firmware file")
        }
        // The bar stays visible after the transfer ends for as long as progress is above zero, and
        // hides only when the transfer is not busy and progress is zero.
        if (otaBusy || otaProgress > 0f) {
            LinearProgressIndicator(
                progress = { otaProgress },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    FilledTonalButton(onClick = onCheckCloseFailures, modifier = Modifier.fillMaxWidth()) {
        Text("Check for updates now")
    }
    // The reboot button uses the error colour to set it apart from the routine actions above it.
    OutlinedButton(
        onClick = onRebootHeals,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Reboot module")
    }
    Text(
        "Async actions show a spinner, then 'restarted at <time>'. A 'Will heal' chip flags an " +
            "action that ends in a reboot.",
        style = MaterialTheme.typography.bodySmall,
    )

    SectionHeader("Files and logs")
    FilledTonalButton(onClick = onFiles, modifier = Modifier.fillMaxWidth()) {
        Text("Browse device files")
    }
    FilledTonalButton(onClick = onCheckCloseFailures, modifier = Modifier.fillMaxWidth()) {
        Text("View recent log")
    }

    SectionHeader("About")
    // The site line is omitted when the site is null.
    ui.site?.let { Text("Site: $it", style = MaterialTheme.typography.bodyMedium) }
    Text(
        "Type: ${info?.name ?: ui.skuId} ($otaBoardId)",
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "Changing the site name, the board type, or resetting credentials changes the onboarding " +
            "identity the cloud relies on; it is per device confirmation, never a batch " +
            "operation. It happens on the device page while the phone is on the module's AP.",
        style = MaterialTheme.typography.bodySmall,
    )
    FilledTonalButton(onClick = onAbout, modifier = Modifier.fillMaxWidth()) {
        Text("Rename site, change board type, reset credentials (on device)")
    }
    FilledTonalButton(onClick = onDocs, modifier = Modifier.fillMaxWidth()) {
        Text("Runbook and docs")
    }
    OutlinedButton(
        onClick = {},
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Factory reset (on device)")
    }
}

// ---- Action components ----

@Composable
private fun FirmwareDialog(ota: OtaState, onUpload: () -> Unit, onCancel: () -> Unit) {
    // Tapping outside the dialog calls onCancel, the same as the Cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Upload firmware") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The size is divided by 1024 so it shows in kilobytes.
                Text(
                    "Upload ${ota.fileName} (${ota.size / 1024} KB) to the module? It restarts " +
                        "with the new firmware. Keep the phone near the module until the upload ends.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The optional warning is shown in the brand colour under the main text, and only
                // when it is set.
                ota.warning?.let {
                    Text(it, color = BrandRed, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            BrandButton(onClick = onUpload) { Text("Upload") }
        },
        dismissButton = {
            BrandTextButton(onClick = onCancel) { Text("Cancel") }
        },
    )
}

/** Formats an uptime in seconds as days and hours, hours and minutes, minutes, or seconds. */
private fun uptimeText(sec: Long): String = when {
    // Example: 90061 s gives 1 d 1 h, because 90061 / 86400 is 1 and the remainder 3661 / 3600 is
    // 1; leftover minutes are dropped.
    sec >= 86400L -> "${sec / 86400} d ${sec % 86400 / 3600} h"
    // Example: 3725 s gives 1 h 2 min, with the remaining 5 s dropped.
    sec >= 3600L -> "${sec / 3600} h ${sec % 3600 / 60} min"
    // Example: 125 s gives 2 min; every value under 60, including zero, falls through to plain
    // seconds.
    sec >= 60L -> "${sec / 60} min"
    else -> "$sec s"
}

/**
 * Only the three exact lowercase codes are recognised; any other value, including a differently
 * cased one, shows as access point only.
 */
private fun modeTitle(mode: String) = when (mode) {
    "wifi" -> "Wi-Fi"
    "lte" -> "LTE"
    "eth" -> "Ethernet"
    else -> "Access point only"
}
