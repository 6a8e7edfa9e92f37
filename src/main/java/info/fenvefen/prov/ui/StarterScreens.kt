/*
 * Renders the status card for a starter module and opens pages outside the app. StarterCard merges
 * two sources of data. It prefers the board report in StarterUi.board and falls back to
 * ModuleState whenever the report, or one of its fields, is null. From these it derives the
 * connection mode, the address and the factory-password lock, which decide what tiles, texts and
 * buttons appear. Clicks go either to StarterActions callbacks or to helpers that build a URL on
 * the module's site and hand it to the system browser. The OTA state decides whether the confirm
 * dialog shows and whether the update section shows progress or the file picker.
 */
package info.fenvefen.prov.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.provisioning.OtaState
import info.fenvefen.prov.provisioning.StarterUi
import info.fenvefen.prov.starter.BoardInfo
import info.fenvefen.prov.starter.GlazeKind
import info.fenvefen.prov.starter.boardTitle
import info.fenvefen.prov.starter.glazeKind
import info.fenvefen.prov.starter.glazeTitle
import info.fenvefen.prov.starter.starterTitle
import info.fenvefen.prov.ui.theme.brandRed

/**
 * Hash-fragment paths appended to a base URL. The part after # is not sent in the request, so each
 * one loads the site root, and the page itself picks the tab.
 */
private const val ABOUT_PATH = "/#about"
private const val CHECK_PATH = "/#check"
private const val FILES_PATH = "/#files"

/** URL of a page on a starter module's own site. */
private fun pageUrl(ip: String, port: Int, path: String = "/"): String =
    "http://$ip" + (if (port == 80) "" else ":$port") + path

/**
 * Starts a view intent for the URL. FLAG_ACTIVITY_NEW_TASK lets this work from a Context that is
 * not an Activity.
 */
fun openInBrowser(context: Context, url: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: ActivityNotFoundException) {
        // With no app that can open the URL, the address is shown in a long toast instead, so the
        // user can still type it in by hand.
        Toast.makeText(context, url, Toast.LENGTH_LONG).show()
    }
}

/** Best effort: open the Wi-Fi settings screen so the user can join the module's AP. */
private fun openWifiSettings(context: Context) {
    // runCatching swallows any failure to start the settings screen, so the button then simply
    // does nothing.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Builds the whole card for one starter module. It only reads state and reports user intent
 * through StarterActions; the callers own busy, online and the OTA flow.
 */
@Composable
fun StarterCard(
    module: ModuleState,
    starter: StarterUi,
    busy: Boolean,
    online: Boolean,
    actions: StarterActions,
) {
    val context = LocalContext.current
    val b = starter.board
    val boardId = b?.board ?: module.board
    // With no report, the mode comes from the module flags in priority order. For example, a
    // module with both eth and wifi set is shown as "eth", and a module with no link falls to
    // "ap".
    val mode = b?.net?.mode ?: when {
        module.eth -> "eth"
        module.wifi -> "wifi"
        module.lte -> "lte"
        else -> "ap"
    }
    val ip = (b?.net?.ip)?.takeIf { it.isNotBlank() && it != "0.0.0.0" }
        ?: module.net.ip.takeIf { it.isNotBlank() && it != "0.0.0.0" }
    // apMode switches the Setup label, the join-the-access-point hint and the Wi-Fi settings
    // button.
    val apMode = mode == "ap"
    val passDefault = b?.passDefault ?: module.passDefault
    val name = b?.name ?: module.net.host

    // Over-the-air update confirmation dialog.
    starter.ota?.let { o ->
        if (o.confirm) FirmwareDialog(o, onUpload = actions.uploadFirmware, onCancel = actions.cancelFirmware)
    }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Title
        Text(starterTitle(boardId), style = MaterialTheme.typography.titleMedium)
        // A null or blank hw is dropped from the subtitle. For example, hw "A" while online gives
        // "A · online", and no hw while offline gives "no data from the module".
        val sub = listOfNotNull(b?.hw?.takeIf { it.isNotBlank() },
            if (online) "online" else "no data from the module").joinToString(" · ")
        Text(sub, color = if (online) MaterialTheme.colorScheme.onSurfaceVariant else brandRed,
            style = MaterialTheme.typography.bodySmall)

        if (passDefault) {
            Text("Factory password. The module page shows only the password form, and " +
                "firmware update, files and Check stay locked until it is changed. Run Setup.",
                color = brandRed, style = MaterialTheme.typography.bodyMedium)
        }

        // The report's rssi is shown as it is. The module's value is used only when it is non-zero
        // and the mode is wifi. Free memory uses integer division, so a heap of 50000 shows "48
        // KB". Without a report the GLAZE slot gets an empty string.
        StateTiles(listOf(
            Tile("Firmware", b?.version ?: module.softVersion.ifEmpty { "—" }),
            Tile("Connection", b?.net?.modeTitle ?: modeTitle(mode),
                apMode,
                when (mode) { "eth" -> ModuleIcons.Lan; "wifi" -> ModuleIcons.Wifi; "ap" -> ModuleIcons.AccessPoint; else -> null }),
            Tile("Address", ip ?: "—"),
            Tile("Signal", (b?.net?.rssi ?: module.net.rssi?.takeIf { it != 0 && mode == "wifi" })?.let { "$it dBm" } ?: "—"),
            Tile("Free memory", (b?.heap ?: module.heap?.toLong())?.let { "${it / 1024} KB" } ?: "—"),
            Tile("GLAZE slot", glazeTitle(b?.glaze ?: "")),
        ))

        // Disabled while busy, so Setup cannot start on top of another running action.
        BrandButton(actions.openSetup, Modifier.fillMaxWidth(), enabled = !busy) {
            Text(if (passDefault || apMode) "Set up the module" else "Change network, name or password")
        }
        if (apMode) {
            Text(
                "The module is only on its access point. To open its page in a browser, " +
                    "join ${module.net.apName.ifEmpty { "its FENVEFEN-… access point" }} in the phone's Wi-Fi " +
                    "settings first — or run Setup to put it on your network.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Buttons that open pages of the module's own site.
        val onModule = remember(context, ip, module) { { openModulePage(context, ip, module) } }
        // Each lambda is remembered against context, ip and module, so it changes only when the
        // target address can change. The Wi-Fi lambda depends on context alone.
        val onCheck = remember(context, ip, module) { { openCheckPage(context, ip, module) } }
        val onFiles = remember(context, ip, module) { { openFilesPage(context, ip, module) } }
        val onAbout = remember(context, ip, module) { { openAboutPage(context, ip, module) } }
        val onWifi = remember(context) { { openWifiSettings(context) } }

        // A report without the "check" feature disables Check. With no report the button stays
        // enabled.
        val useModule = b?.has("check") ?: true
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            BrandOutlinedButton(onModule, Modifier.weight(1f)) { ModuleLabel(GlazeKind.EXPRESS) }
            BrandOutlinedButton(onCheck, Modifier.weight(1f), enabled = useModule) { Text("Check") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Same rule as Check: the button is disabled only when a report exists and lacks
            // "files".
            BrandOutlinedButton(onFiles, Modifier.weight(1f), enabled = b?.has("files") ?: true) { Text("Files") }
            BrandOutlinedButton(onAbout, Modifier.weight(1f)) { Text("About") }
        }
        if (apMode) BrandTextButton(onClick = onWifi) { Text("Open Wi-Fi settings") }

        // Disabled when no board id is known from either source.
        BrandOutlinedButton({ openBoardDocs(context, starter, b, boardId) }, Modifier.fillMaxWidth(),
            enabled = boardId.isNotBlank()) {
            Text("${boardTitle(boardId)} documentation", maxLines = 1)
        }

        // Over-the-air update card.
        HorizontalDivider()
        Text("Firmware update", style = MaterialTheme.typography.titleSmall)
        val o = starter.ota
        // While an upload runs, the picker is replaced by progress. The percentage is truncated,
        // so a fraction of 0.427 reads "42 %".
        if (o != null && o.running) {
            Text("Uploading ${o.fileName}: ${(o.fraction * 100).toInt()} %",
                style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(progress = { o.fraction }, modifier = Modifier.fillMaxWidth())
        } else {
            // A report lacking "ota" takes precedence over the password lock. Without a report,
            // only passDefault is checked.
            val sub: String = when {
                b != null && !b.has("ota") -> "This build does not accept firmware updates."
                passDefault -> "Locked until the factory password is changed."
                else -> "Pick a .bin exported by Arduino IDE (Sketch → Export Compiled Binary). " +
                    "No signature is needed on the starter firmware; the module checks the image, " +
                    "and firmware built on the FENVEFEN core rolls back if it fails to start."
            }
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // The enable rule matches the texts above: not busy, not locked by the factory
            // password, and OTA not ruled out by the report.
            BrandOutlinedButton(actions.pickFirmware,
                enabled = !busy && !passDefault && (b?.has("ota") ?: true)) {
                Text("Choose .bin…")
            }
        }

        // Module facts and network
        HorizontalDivider()
        Field("Module name", name.ifEmpty { "—" })
        // The mDNS row appears only when a name is known, for example "lab" gives "lab.local".
        if (name.isNotEmpty()) Field("mDNS", "$name.local")
        Field("Access point", module.net.apName.ifEmpty { "FENVEFEN-…" })
        Field("MAC", b?.mac?.takeIf { it.isNotEmpty() } ?: module.net.mac.ifEmpty { "—" })
        // Uptime, microSD and the report's MAC exist only in the board report, so these rows need
        // it.
        b?.uptime?.let { Field("Running for", uptimeText(it)) }
        Field("Wired (W5500)", if (module.net.hasLan) "found" else "none")
        // The LTE row appears only when the GLAZE slot is of the LTE kind.
        if (glazeKind(b?.glaze ?: "") == GlazeKind.LTE) {
            Field("LTE", if (module.lte) "registered" else "not registered yet")
        }
        b?.let { Field("microSD", if (it.sd) "inserted" else "none") }
        Text("The record with this module's passwords is in Records, like any other module.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

// -------------------- module site pages --------------------

/** Opens the module's own site, by address or else by its mDNS name. */
private fun openModulePage(context: Context, ip: String?, state: ModuleState) {
    val url = if (ip != null) pageUrl(ip, 80) else "http://${state.net.mdns}"
    openInBrowser(context, url)
}

/** Opens the Check tab of the module's own site. */
private fun openCheckPage(context: Context, ip: String?, state: ModuleState) {
    val base = ip?.let { pageUrl(it, 80) } ?: "http://${state.net.mdns}"
    openInBrowser(context, base + CHECK_PATH)
}

/** Opens the Files tab of the module's own site. */
private fun openFilesPage(context: Context, ip: String?, state: ModuleState) {
    val base = ip?.let { pageUrl(it, 80) } ?: "http://${state.net.mdns}"
    openInBrowser(context, base + FILES_PATH)
}

/** Opens the About tab of the module's own site. */
private fun openAboutPage(context: Context, ip: String?, state: ModuleState) {
    val base = ip?.let { pageUrl(it, 80) } ?: "http://${state.net.mdns}"
    openInBrowser(context, base + ABOUT_PATH)
}

// -------------------- tiles & small widgets --------------------

/** Uptime in seconds as a short human-readable text. */
private fun uptimeText(s: Long): String {
    // Picks the largest unit that keeps the text short. For example, 45 gives "45 s", 3725 gives
    // "1 h 02 min", and 200000 gives 55 hours, which reads "2 days" because of integer division.
    val m = s / 60; val h = m / 60
    return when { s < 60 -> "$s s"; m < 60 -> "$m min"; h < 48 -> "$h h %02d min".format(m % 60); else -> "${h / 24} days" }
}

/**
 * An unknown mode string is returned unchanged.
 */
private fun modeTitle(mode: String): String = when (mode) {
    "eth" -> "Wired (W5500)"; "wifi" -> "WiFi"; "lte" -> "LTE"; "ap" -> "Access point"; else -> mode
}

/**
 * The fixed 130 dp label width keeps the values of all Field rows aligned in one column.
 */
@Composable private fun Field(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(130.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

// -------------------- dialogs --------------------

@Composable private fun FirmwareDialog(ota: OtaState, onUpload: () -> Unit, onCancel: () -> Unit) {
    // Dismissing the dialog outside its buttons calls onCancel, so it behaves like Cancel. The
    // size shown is bytes divided by 1024, truncated.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Update firmware?") },
        text = { Text("Upload ${ota.fileName} (${ota.bytes / 1024} KB) over the air. " +
            "The starter firmware carries no signed-update scheme, so the tool does not sign it — " +
            "the module checks CRC and, on firmware built on the FENVEFEN core, rolls back if it does not start. " +
            "Coming back from the update needs another Android app that has the module's " +
            "signature — with plain Android there is no way back.\n\n" +
            "If something goes wrong, the module has an access point (with a button to press " +
            "it blinks an 8-blink tell). Writing the opener into its flash " +
            "(Provisioning tab) keeps that recovery on this phone.") },
        confirmButton = { Button(onUpload) { Text("Upload") } },
        dismissButton = { TextButton(onCancel) { Text("Cancel") } }
    )
}

// -------------------- board documentation --------------------

/** Opens the documentation for the module's board. */
private fun openBoardDocs(context: Context, starter: StarterUi, board: BoardInfo?, boardId: String) {
    // Unlike the browser helpers, this opens an in-app screen. It passes the report, which may be
    // null, and the resolved board id.
    context.startActivity(BoardDocsActivity.intent(context, starter, board, boardId))
}
