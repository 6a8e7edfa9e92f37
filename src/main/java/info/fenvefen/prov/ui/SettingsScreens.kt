/*
 * Two stateless Compose screens for editing a module's settings: each draws its fields from an
 * immutable form value and reports every edit by passing a modified copy to onChange. The caller
 * owns the form state and must feed the new value back, or the edit never appears on screen. The
 * network screen picks the mode, WiFi network, addressing and port, while the credentials screen
 * renames the module and changes its web login. Save buttons only call the apply callbacks and are
 * gated by saving alone; apart from digit filtering on the port and mismatch highlighting, nothing
 * here checks the input.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import info.fenvefen.prov.provisioning.CredentialsForm
import info.fenvefen.prov.provisioning.NetworkForm

/**
 * Network settings: mode, WiFi network, address and port.
 */
@Composable
fun NetworkScreen(
    module: ModuleState,
    form: NetworkForm,
    saving: Boolean,
    onChange: (NetworkForm) -> Unit,
    onApply: () -> Unit,
) {

    // The column scrolls because the scan chips plus five static-address fields can be taller than
    // the screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Mode", style = MaterialTheme.typography.bodyMedium)

        // Mode value, title, and whether the module can use it: the wired
        // modes need a wired interface on the board.
        val modes = listOf(
            Triple(0, "WiFi", true),
            Triple(1, "LAN", module.net.hasLan),
            Triple(2, "Access point only", true),
            Triple(3, "WiFi + LAN (experimental)", module.net.hasLan),
        )
        // FlowRow wraps the chips onto extra lines when they do not fit. A chip is selected only
        // when its value equals form.netmode, so a netmode outside 0..3 leaves no chip selected.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection does not depend on availability: a form that already holds a wired mode
            // still shows that disabled chip as selected, but the user cannot click a disabled
            // chip to choose it.
            modes.forEach { (value, title, available) ->
                FilterChip(
                    selected = form.netmode == value,
                    onClick = { onChange(form.copy(netmode = value)) },
                    label = { Text(title) },
                    enabled = available,
                )
            }
        }
        // Uses the same condition that disables modes 1 and 3, so the explanation appears exactly
        // when some chips are greyed out.
        if (!module.net.hasLan) {
            Text(
                "The wired modes are greyed out: this module reports no wired interface (haslan = 0 in its network settings), and the firmware refuses them \u2014 a wired mode with no W5500/WT32 on the board sends it into a reboot loop. If the board does have one, the flag is wrong in the module itself, not in the app: check \"Wired interface\" under Technical details.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Whether this section shows is decided by NetworkForm.needsWifi, which is recomputed from
        // the form on every change. When the section is hidden, ssid and password keep their
        // values in the form.
        if (form.needsWifi) {
            HorizontalDivider()
            Text("WiFi network", style = MaterialTheme.typography.titleMedium)

            // Scan chips are a shortcut only. With an empty scan list, the user types the SSID by
            // hand below.
            if (module.scan.isNotEmpty()) {
                Text(
                    "Networks the module can see:",
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // At most the first ten networks are shown, in module.scan order. Tapping a
                    // chip writes its ssid into the form. A chip is highlighted whenever form.ssid
                    // matches it exactly, so typing the same name by hand also selects it.
                    module.scan.take(10).forEach { station ->
                        FilterChip(
                            selected = form.ssid == station.ssid,
                            onClick = { onChange(form.copy(ssid = station.ssid)) },
                            label = {
                                Text("${station.ssid} (${station.rssi}dBm)")
                            },
                        )
                    }
                }
            }

            // The free-text field covers hidden networks and any network missing from the scan.
            // Editing the text deselects the chip unless the result still matches a scanned name
            // exactly.
            OutlinedTextField(
                value = form.ssid,
                onValueChange = { onChange(form.copy(ssid = it)) },
                label = { Text("SSID") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // The password is masked, and there is no control to reveal it.
            OutlinedTextField(
                value = form.password,
                onValueChange = { onChange(form.copy(password = it)) },
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }

        HorizontalDivider()
        // The static address fields are shown only when the address is set manually.
        Text("Address", style = MaterialTheme.typography.titleMedium)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Modifier.scale only changes how the switch is drawn. Its layout space stays full
            // size, so the row spacing is measured from the unscaled bounds.
            Switch(
                checked = form.staticAddress,
                onCheckedChange = { onChange(form.copy(staticAddress = it)) },
                modifier = Modifier.scale(0.75f),
            )
            Text(
                if (form.staticAddress) "Set manually" else "Obtain automatically",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The address fields take raw strings with no format check here. Switching back to
        // automatic hides them but keeps their values in the form.
        if (form.staticAddress) {
            OutlinedTextField(
                value = form.ip, onValueChange = { onChange(form.copy(ip = it)) },
                label = { Text("IP address") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
            OutlinedTextField(
                value = form.gw, onValueChange = { onChange(form.copy(gw = it)) },
                label = { Text("Gateway") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
            OutlinedTextField(
                value = form.sn, onValueChange = { onChange(form.copy(sn = it)) },
                label = { Text("Subnet mask") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
            OutlinedTextField(
                value = form.dns1, onValueChange = { onChange(form.copy(dns1 = it)) },
                label = { Text("DNS 1") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
            OutlinedTextField(
                value = form.dns2, onValueChange = { onChange(form.copy(dns2 = it)) },
                label = { Text("DNS 2") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
        }
        // The filter keeps digits only and cuts the result to five characters. For example,
        // pasting "80a81 " gives "8081", and typing "123456" stops at "12345". An empty string is
        // still possible when every character is removed.
        OutlinedTextField(
            value = form.port,
            onValueChange = { onChange(form.copy(port = it.filter(Char::isDigit).take(5))) },
            label = { Text("Port") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        // The wording assumes 80 as the module's usual port, the one a search would try.
        Text(
            "Write the port down in the site record: if it is not 80, the module will later look lost \u2014 there will be nowhere to search for it.",
            style = MaterialTheme.typography.bodySmall,
        )

        HorizontalDivider()
        // Shown whatever the mode, since every save leads to the restart it describes.
        Text(
            "The module restarts after saving and tries to join the selected network. If the link does not come up, its access point stays on the air and the module can be set up again.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Disabled while saving is true, so a second tap cannot start another apply before the
        // first one finishes.
        BrandButton(onClick = onApply, enabled = !saving) { Text("Save") }
    }
}

/**
 * Two independent actions: renaming the module, and changing the login of
 * its web interface.
 */
@Composable
fun CredentialsScreen(
    form: CredentialsForm,
    saving: Boolean,
    onChange: (CredentialsForm) -> Unit,
    onApplyHost: () -> Unit,
    onApplyCredentials: () -> Unit,
) {
    // Same scrolling column as the network screen. Both actions share one form but have separate
    // buttons.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The name is passed through unfiltered. The length and character rules in the hint below
        // are not enforced on this screen.
        OutlinedTextField(
            value = form.host,
            onValueChange = { onChange(form.copy(host = it)) },
            label = { Text("Module name") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Text(
            "This is also the access point name you see on the air. Up to 32 characters, Latin letters, digits and symbols only. The module will restart.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Saves only the name, independently of the login fields further down. It is also disabled
        // whenever saving is true.
        BrandButton(onClick = onApplyHost, enabled = !saving) { Text("Save name") }

        HorizontalDivider()
        Text("Web interface login", style = MaterialTheme.typography.titleMedium)
        Text(
            "The factory admin / password pair is the same on every unit in the batch \u2014 until it is changed, the door opens for anyone who can reach the module.",
            style = MaterialTheme.typography.bodySmall,
        )

        // A mismatch is shown only once the confirmation field has text.
        val userMismatch = form.userConfirm.isNotEmpty() && form.user != form.userConfirm
        // Both login fields turn red from the same flag, but only the confirmation field shows the
        // message. With user "admin2" and an empty confirmation, nothing is flagged; typing "adm"
        // into the confirmation flags both until the two strings are equal.
        OutlinedTextField(
            value = form.user, onValueChange = { onChange(form.copy(user = it)) },
            label = { Text("Login") },
            isError = userMismatch,
            modifier = Modifier.fillMaxWidth(), singleLine = true,
        )
        OutlinedTextField(
            value = form.userConfirm, onValueChange = { onChange(form.copy(userConfirm = it)) },
            label = { Text("Repeat login") },
            isError = userMismatch,
            supportingText = { if (userMismatch) Text("Logins do not match") },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
        )

        // The same rule applies to passwords: with password "abc", no error shows while the
        // confirmation is empty. Typing "ab" flags both fields, and typing "abc" clears them.
        val passwordMismatch = form.passwordConfirm.isNotEmpty() &&
            form.password != form.passwordConfirm
        OutlinedTextField(
            value = form.password, onValueChange = { onChange(form.copy(password = it)) },
            label = { Text("Password") },
            isError = passwordMismatch,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(), singleLine = true,
        )
        OutlinedTextField(
            value = form.passwordConfirm,
            onValueChange = { onChange(form.copy(passwordConfirm = it)) },
            label = { Text("Repeat password") },
            isError = passwordMismatch,
            supportingText = { if (passwordMismatch) Text("Passwords do not match") },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(), singleLine = true,
        )

        Text(
            "Write them down: there is no way to recover them over the network \u2014 only reflashing.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Only saving gates this button. It stays enabled even while either mismatch is shown, so
        // any such check is left to onApplyCredentials.
        BrandButton(onClick = onApplyCredentials, enabled = !saving) { Text("Save login") }
    }
}
