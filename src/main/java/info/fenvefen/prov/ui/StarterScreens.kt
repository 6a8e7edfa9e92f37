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
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.device.NetState
import info.fenvefen.prov.provisioning.NetworkForm
import info.fenvefen.prov.provisioning.OtaState
import info.fenvefen.prov.provisioning.StarterDone
import info.fenvefen.prov.provisioning.StarterForm
import info.fenvefen.prov.provisioning.StarterStep
import info.fenvefen.prov.provisioning.StarterUi
import info.fenvefen.prov.starter.BoardInfo
import info.fenvefen.prov.starter.BoardNet
import info.fenvefen.prov.starter.GlazeKind
import info.fenvefen.prov.starter.boardTitle
import info.fenvefen.prov.starter.docUrl
import info.fenvefen.prov.starter.glazeKind
import info.fenvefen.prov.starter.glazeTitle
import info.fenvefen.prov.starter.starterTitle
import info.fenvefen.prov.ui.theme.BrandRed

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
    val mode = b?.network?.mode ?: when {
        module.eth -> "eth"
        module.wifi -> "wifi"
        module.lte -> "lte"
        else -> "ap"
    }
    val ip = (b?.network?.ip)?.takeIf { it.isNotBlank() && it != "0.0.0.0" }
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
        Text(sub, color = if (online) MaterialTheme.colorScheme.onSurfaceVariant else BrandRed,
            style = MaterialTheme.typography.bodySmall)

        if (passDefault) {
            Text("Factory password. The module page shows only the password form, and " +
                "firmware update, files and Check stay locked until it is changed. Run Setup.",
                color = BrandRed, style = MaterialTheme.typography.bodyMedium)
        }

        // The report's rssi is shown as it is. The module's value is used only when it is non-zero
        // and the mode is wifi. Free memory uses integer division, so a heap of 50000 shows "48
        // KB". Without a report the GLAZE slot gets an empty string.
        StateTiles(listOf(
            Tile("Firmware", b?.version ?: module.softVersion.ifEmpty { "—" }),
            Tile("Connection", b?.network?.modeTitle ?: modeTitle(mode),
                apMode,
                when (mode) { "eth" -> ModuleIcons.Lan; "wifi" -> ModuleIcons.Wifi; "ap" -> ModuleIcons.AccessPoint; else -> null }),
            Tile("Address", ip ?: "—"),
            Tile("Signal", (b?.network?.rssi ?: module.net.rssi?.takeIf { it != 0 && mode == "wifi" })?.let { "$it dBm" } ?: "—"),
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

        // The tappable address and its menu appear only once a host is known, while the page buttons
        // further down also work through the module's mDNS name.
        ip?.let { host ->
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
                            onModule()
                        },
                    )
                }
            }
        }

        // A report without the "check" feature disables Check. With no report the button stays
        // enabled.
        val checkEnabled = b?.has("check") ?: true
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            BrandOutlinedButton(onModule, Modifier.weight(1f)) { ModuleLabel(GlazeKind.EXPRESS) }
            BrandOutlinedButton(onCheck, Modifier.weight(1f), enabled = checkEnabled) { Text("Check") }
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
        // The documentation site the button above opens; tapping it opens the dialog that changes it.
        var editSite by remember { mutableStateOf(false) }
        if (editSite) SiteAddressDialog(starter.site, onSave = actions.setSite, onClose = { editSite = false })
        BrandTextButton(onClick = { editSite = true }) { Text("Site: ${starter.site}", maxLines = 1) }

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
        b?.up?.let { Field("Running for", uptimeText(it)) }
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

/** The module's mDNS name, from the host name it reports. */
private val NetState.mdns: String get() = "$host.local"

/** Opens the module's own site, by address or else by its mDNS name. */
private fun openModulePage(context: Context, ip: String?, state: ModuleState) {
    val url = pageUrl(ip ?: state.net.mdns, state.net.port)
    openInBrowser(context, url)
}

/** Opens the Check tab of the module's own site. */
private fun openCheckPage(context: Context, ip: String?, state: ModuleState) {
    val base = pageUrl(ip ?: state.net.mdns, state.net.port, "")
    openInBrowser(context, base + CHECK_PATH)
}

/** Opens the Files tab of the module's own site. */
private fun openFilesPage(context: Context, ip: String?, state: ModuleState) {
    val base = pageUrl(ip ?: state.net.mdns, state.net.port, "")
    openInBrowser(context, base + FILES_PATH)
}

/** Opens the About tab of the module's own site. */
private fun openAboutPage(context: Context, ip: String?, state: ModuleState) {
    val base = pageUrl(ip ?: state.net.mdns, state.net.port, "")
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
 * An unknown mode string is returned unchanged; the names are BoardNet's.
 */
private fun modeTitle(mode: String): String = BoardNet(mode = mode).modeTitle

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

// -------------------- board documentation --------------------

/** Opens the documentation for the module's board. */
private fun openBoardDocs(context: Context, starter: StarterUi, board: BoardInfo?, boardId: String) {
    // Opens the board's page on the documentation site in the browser, from the report's doc
    // path, which may be missing, and the resolved board id.
    openInBrowser(context, docUrl(starter.site, board?.doc ?: "", boardId))
}

/** Puts [text] on the clipboard as plain text. */
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("address", text))
}

/*
 * Shows a dialog for editing the documentation site address. The text field starts from current
 * and edits stay local to the dialog. Save passes the edited text to onSave and then calls
 * onClose, while Cancel or dismissing the dialog calls only onClose and drops the edits.
 */
@Composable
fun SiteAddressDialog(
    current: String,
    onSave: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Seeded once from current with no key, so if the caller changes current while the dialog
    // stays shown, the field keeps its earlier text.
    var field by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Site address") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Board documentation opens on this site, at the page the board names " +
                    "itself. Leave empty for the default.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Input is neither trimmed nor validated, so empty or whitespace text reaches
                // onSave as typed; the Uri keyboard only changes which keys the keyboard shows.
                OutlinedTextField(
                    value = field,
                    onValueChange = { field = it },
                    label = { Text("Documentation site") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = { BrandButton({ onSave(field); onClose() }) { Text("Save") } },
        dismissButton = { BrandTextButton(onClose) { Text("Cancel") } },
    )
}

/*
 * Renders the three-step starter wizard as one scrolling column whose content comes entirely from
 * the StarterUi passed in. Its step picks the title and which step composable runs, and its
 * progress text adds a row with an animated logo. The busy flag disables both navigation buttons.
 * Apart from scroll position, the screen keeps no state of its own, and the step changes only
 * through the back and next callbacks in StarterActions.
 */
// Setup screen: the step title, the active step's content, an optional progress line and the
// back and next buttons.
@Composable
fun StarterSetup(
    state: ModuleState,
    starter: StarterUi,
    busy: Boolean,
    actions: StarterActions,
) {
    val form = starter.form
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val title = when (starter.step) {
            StarterStep.NETWORK -> "Network"
            StarterStep.ACCOUNT -> "Name and password"
            StarterStep.REVIEW -> "Check and apply"
        }
        // The step number is the enum ordinal plus one, so NETWORK shows "Step 1 of 3". The total
        // of 3 is written literally and matches the three steps the when blocks cover.
        Text("Step ${starter.step.ordinal + 1} of 3 · $title", style = MaterialTheme.typography.titleMedium)
        when (starter.step) {
            StarterStep.NETWORK -> NetworkStep(state, starter, form, busy, actions)
            StarterStep.ACCOUNT -> AccountStep(form, actions)
            StarterStep.REVIEW -> ReviewStep(state, starter, form)
        }
        // The progress row appears only while progress is non-null; an empty string still shows
        // the logo.
        starter.progress?.let { p ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FenvefenLogoAnimation(Modifier.size(36.dp), true)
                Text(p, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The Cancel and Apply labels only rename the buttons on the first and last steps; the
            // same back and next callbacks run on every step.
            BrandOutlinedButton(onClick = actions.back, modifier = Modifier.weight(1f), enabled = !busy) {
                Text(if (starter.step == StarterStep.NETWORK) "Cancel" else "Back", maxLines = 1)
            }
            BrandButton(onClick = actions.next, modifier = Modifier.weight(1f), enabled = !busy) {
                Text(if (starter.step == StarterStep.REVIEW) "Apply" else "Next", maxLines = 1)
            }
        }
    }
}

/*
 * Renders the network step of the starter flow from two inputs: what the module reports (LAN
 * presence, LTE registration, Wi-Fi scan results) and the current StarterForm. Edits to the
 * connection fields copy the form's net part with one field changed and pass it to
 * networkStepChange. LTE switch and APN edits copy the whole form and go straight to
 * actions.formChange. Nothing is kept in local state, so every control shows only what the caller
 * passes back in on the next composition.
 */

/**
 * The network step: the connection mode (choices restricted to what the board
 * reports it has), the LTE modem when one is present, the Wi-Fi pick from the
 * module's scan results, and an IP block that is static, automatic, or
 * absent entirely in AP-only mode.
 */
@Composable
private fun NetworkStep(
    module: ModuleState,
    ui: StarterUi,
    starterForm: StarterForm,
    scanning: Boolean,
    actions: StarterActions,
) {
    // Every handler below copies this one snapshot, so a field shows its new value only after the
    // caller recomposes with the updated form.
    val net = starterForm.net
    // With no board, or a board without a glaze value, an empty string is passed, so glazeKind
    // always receives a non-null argument.
    val kind = glazeKind(ui.board?.glaze ?: "")
    // Mode value, chip label, and whether the board can offer it.
    val modes = listOf(
        Triple(0, "Wi-Fi", true),
        Triple(1, "Ethernet", module.net.hasLan),
        Triple(3, "Ethernet + Wi-Fi", module.net.hasLan),
        Triple(2, "Access point only", true),
    )
    // Chips appear in list order, so "Access point only" comes last although its mode value is 2.
    // Selection compares netmode with the value. A disabled Ethernet chip still draws as selected
    // if the form already holds mode 1 or 3.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((mode, label, enabled) in modes) {
            FilterChip(
                selected = net.netmode == mode,
                onClick = { networkStepChange(actions, starterForm, net.copy(netmode = mode)) },
                label = { Text(label) },
                enabled = enabled,
            )
        }
    }
    // Explains the two disabled Ethernet chips whenever the board reports no LAN.
    if (!module.net.hasLan) {
        Text(
            "Ethernet needs a W5500 module in the GLAZE slot; the board reports none.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // What the (optional) modem is doing, so the switch below is informed.
    if (kind == GlazeKind.LTE || starterForm.lte) {
        HorizontalDivider()
        Text("LTE (SIM7080G in the GLAZE slot)", style = MaterialTheme.typography.titleSmall)
        Text(
            if (module.lte) "The modem is registered and has an address."
            else "The modem is not registered yet — check the SIM card and the antenna.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The modem switch writes lteOn on the whole form through actions.formChange, because
            // it is not part of net and so does not use networkStepChange.
            Switch(
                checked = starterForm.lteOn,
                modifier = Modifier.scale(0.75f),
                onCheckedChange = {
                    actions.formChange(starterForm.copy(lteOn = it))
                },
            )
            Text(
                if (starterForm.lteOn) "Modem on" else "Modem off",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Turning the modem off only hides the APN field. The apn value stays in the form,
        // unchanged, and reappears when the switch is turned back on.
        if (starterForm.lteOn) {
            // The input is cut to its first 62 characters on every change. A pasted 70-character
            // APN keeps only 62, which matches the supporting text.
            OutlinedTextField(
                value = starterForm.apn,
                onValueChange = {
                    actions.formChange(starterForm.copy(apn = it.take(62)))
                },
                label = { Text("APN (from the operator)") },
                supportingText = { Text("Up to 62 characters.") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        Text(
            "The module page is not reachable over LTE from outside (operator NAT)" +
                " — LTE is for the module's own outgoing connection.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Whether the Wi-Fi block appears depends only on net.needsWifi, not on the chip list above.
    if (net.needsWifi) {
        HorizontalDivider()
        Text("Wi-Fi network", style = MaterialTheme.typography.titleSmall)
        if (module.scan.isNotEmpty()) {
            Text("Networks the module can hear:", style = MaterialTheme.typography.bodySmall)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the first ten scan entries become chips, in the order the module reported
                // them. A chip is selected when its SSID equals the text field, so typing a heard
                // name by hand also highlights it.
                for (entry in module.scan.take(10)) {
                    FilterChip(
                        selected = net.ssid == entry.ssid,
                        onClick = {
                            networkStepChange(actions, starterForm, net.copy(ssid = entry.ssid))
                        },
                        label = { Text(entry.ssid) },
                    )
                }
            }
        } else {
            Text(
                "The module has not reported any networks yet.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The button is disabled while scanning is true, so a second rescan cannot start until the
        // caller clears that flag.
        BrandTextButton(actions.rescan, enabled = !scanning) { Text("Scan") }
        // Tapping a chip and typing here both write net.ssid, so this field always shows the
        // chosen network.
        OutlinedTextField(
            value = net.ssid,
            onValueChange = {
                networkStepChange(actions, starterForm, net.copy(ssid = it))
            },
            label = { Text("Network name (SSID)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The mask affects only the display; the password is stored exactly as typed.
        OutlinedTextField(
            value = net.password,
            onValueChange = {
                networkStepChange(actions, starterForm, net.copy(password = it))
            },
            label = { Text("Password") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
    }

    // Access point only (mode 2) has no address settings.
    if (net.netmode != 2) {
        // Mode 2 skips this whole block, including the web port field.
        HorizontalDivider()
        Text("Address", style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The switch changes only staticAddress. Turning it off hides the address fields but
            // leaves their values in net.
            Switch(
                checked = net.staticAddress,
                modifier = Modifier.scale(0.75f),
                onCheckedChange = {
                    networkStepChange(actions, starterForm, net.copy(staticAddress = it))
                },
            )
            Text(
                if (net.staticAddress) "Static address" else "Automatic (DHCP)",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (net.staticAddress) {
            // The address fields pass raw text into net with no filtering or format check here.
            OutlinedTextField(
                value = net.ip,
                onValueChange = { networkStepChange(actions, starterForm, net.copy(ip = it)) },
                label = { Text("IP address") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = net.gw,
                onValueChange = { networkStepChange(actions, starterForm, net.copy(gw = it)) },
                label = { Text("Gateway") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = net.sn,
                onValueChange = { networkStepChange(actions, starterForm, net.copy(sn = it)) },
                label = { Text("Subnet mask") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = net.dns1,
                onValueChange = { networkStepChange(actions, starterForm, net.copy(dns1 = it)) },
                label = { Text("DNS 1") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = net.dns2,
                onValueChange = { networkStepChange(actions, starterForm, net.copy(dns2 = it)) },
                label = { Text("DNS 2") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        // Non-digits are dropped first, then the text is cut to five characters. For example,
        // "80a80" becomes "8080" and "123456" becomes "12345". The number keyboard is only a hint,
        // so this filter is what keeps the field digits-only.
        OutlinedTextField(
            value = net.port,
            onValueChange = {
                networkStepChange(
                    actions,
                    starterForm,
                    net.copy(port = it.filter(Char::isDigit).take(5)),
                )
            },
            label = { Text("Web port") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
}

/*
 * Renders two steps of a starter form: AccountStep edits the network name and the module page
 * credentials, and ReviewStep summarises everything before it is applied. Every edit builds a copy
 * of the immutable StarterForm and hands it to actions.formChange, so these composables keep no
 * state of their own and redraw from whatever form the caller passes back. networkStepChange
 * follows the same path for the nested NetworkForm. ReviewStep only reads the form, ui.board and
 * ModuleState and never changes anything.
 */
// Replaces the network part of the form and reports the new form.
private fun networkStepChange(actions: StarterActions, form: StarterForm, net: NetworkForm) {
    // copy keeps the host, password and LTE fields as they are and swaps only net.
    actions.formChange(form.copy(net = net))
}

@Composable
private fun AccountStep(form: StarterForm, actions: StarterActions) {
    // The error shows only when the host is non-blank and hostProblem is set, so an empty field is
    // never red. The supporting text trims the host, so " lab1 " shows as "lab1.local".
    OutlinedTextField(
        value = form.host,
        onValueChange = { value -> actions.formChange(form.copy(host = value)) },
        label = { Text("Name on the network (Host)") },
        singleLine = true,
        isError = form.host.isNotBlank() && (form.hostProblem != null),
        supportingText = { Text(if (form.host.isNotBlank()) "${form.host.trim()}.local" else "") },
        modifier = Modifier.fillMaxWidth(),
    )
    // A non-null hostHint replaces the generic rules text. The colour uses the same test as
    // isError, so the hint turns BrandRed together with the field.
    Text(
        form.hostHint
            ?: ("Latin letters, digits, \"-\" and \"_\". The name on your network; " +
                "the access point keeps its FENVEFEN-… name."),
        style = MaterialTheme.typography.bodySmall,
        color = if (form.host.isNotBlank() && (form.hostProblem != null)) BrandRed
                else MaterialTheme.colorScheme.onSurfaceVariant,
    )
    HorizontalDivider()
    Text("Module page password", style = MaterialTheme.typography.titleSmall)
    // passwordRequired changes only this message; the fields below are the same in both cases.
    Text(
        if (form.passwordRequired)
            "Required: the factory admin / 123456 is the same on every board, and the module page stays locked until it is changed."
        else
            "Leave empty to keep the current password.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    OutlinedTextField(
        value = form.user,
        onValueChange = { value -> actions.formChange(form.copy(user = value)) },
        label = { Text("User name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = form.password,
        onValueChange = { value -> actions.formChange(form.copy(password = value)) },
        label = { Text("Password (8+ characters)") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
    // The mismatch shows only once the repeat field has text: password "abcdefgh" with repeat
    // "abc" is an error, while an empty repeat is not.
    OutlinedTextField(
        value = form.passwordConfirm,
        onValueChange = { value -> actions.formChange(form.copy(passwordConfirm = value)) },
        label = { Text("Repeat the password") },
        singleLine = true,
        isError = (form.passwordConfirm.length > 0) && (form.password != form.passwordConfirm),
        supportingText = {
            if ((form.passwordConfirm.length > 0) && (form.password != form.passwordConfirm))
                Text("Passwords do not match")
        },
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
    // Ticking this sets apSame, which makes ReviewStep add the access point password row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = form.apSame,
            onCheckedChange = { value -> actions.formChange(form.copy(apSame = value)) },
        )
        Text(
            "Use it for the access point too (8+ characters)",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Text(
        "The app saves the password in Records. There is no recovery over the network — a " +
            "forgotten password means a factory reset on the board.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun ReviewStep(
    state: ModuleState,
    ui: StarterUi,
    form: StarterForm,
) {
    val net = form.net
    val board = ui.board
    // The board reported in ui wins, and ModuleState's board is used only when ui.board is null.
    Field("Board", starterTitle(board?.board ?: state.board))
    Field(
        "Network",
        when (net.netmode) {
            0 -> "Wi-Fi ${net.ssid}"
            1 -> "Ethernet"
            3 -> "Ethernet + Wi-Fi ${net.ssid}"
            else -> "Access point only"
        },
    )
    // Mode 2 is the access point only; it has no address or port to show.
    if (net.netmode != 2) {
        // A static address shows net.ip, otherwise "automatic".
        Field("Address", if (net.staticAddress) net.ip else "automatic")
        // The port is compared as text, so only exactly "80" is hidden and a value such as "080"
        // is still listed.
        if (net.port != "80") Field("Port", net.port)
    }
    // Both parts are trimmed, so "lab1 " reads "lab1 (lab1.local)".
    Field("Name", "${form.host.trim()} (${form.host.trim()}.local)")
    Field("Password", if (form.passwordChanged) "new, for ${form.user}" else "unchanged")
    if (form.apSame) Field("Access point password", "same as the page")
    if (form.lte) {
        // An APN that is blank after trimming is shown as "of the operator".
        val lte = if (form.lteOn) "on, APN ${form.apn.trim().ifEmpty { "of the operator" }}" else "off"
        Field("LTE", lte)
    }
    Text(
        "The module restarts after each change — up to three times — and the app reconnects by " +
            "itself. At the end the phone returns to its own Wi-Fi and finds the module there, " +
            "so keep the phone on the network the module joins.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/*
 * Builds the result screen shown once starter settings have been sent, taking every value from one
 * StarterDone. The status title, the address row and the browser buttons all depend on done.ip,
 * done.mdns and done.note, so the screen still works when no address was found. Links are built
 * with pageUrl and docUrl and opened through openInBrowser. The final button returns control
 * through actions.closeDone.
 */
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
            Text(note, color = BrandRed, style = MaterialTheme.typography.bodyMedium)
        }
        // Prefer the found address; fall back to the mDNS name when there is one.
        val address = done.ip ?: done.mdns.takeIf { it.isNotEmpty() }
        // Both module buttons are left out when there is neither an ip nor a non-empty mDNS name.
        if (address != null) {
            BrandButton(
                onClick = { openInBrowser(context, pageUrl(address, done.port)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Open the module page") }
            BrandOutlinedButton(
                onClick = { openInBrowser(context, pageUrl(address, done.port, CHECK_PATH)) },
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
