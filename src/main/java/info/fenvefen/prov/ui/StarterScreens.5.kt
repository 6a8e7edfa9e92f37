/*
 * Renders the network step of the starter flow from two inputs: what the module reports (LAN
 * presence, LTE registration, Wi-Fi scan results) and the current StarterForm. Edits to the
 * connection fields copy the form's net part with one field changed and pass it to
 * networkStepChange. LTE switch and APN edits copy the whole form and go straight to
 * actions.formChange. Nothing is kept in local state, so every control shows only what the caller
 * passes back in on the next composition.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.provisioning.StarterForm
import info.fenvefen.prov.provisioning.StarterUi
import info.fenvefen.prov.starter.GlazeKind
import info.fenvefen.prov.starter.glazeKind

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
