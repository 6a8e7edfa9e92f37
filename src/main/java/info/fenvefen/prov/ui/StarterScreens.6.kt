/*
 * Renders two steps of a starter form: AccountStep edits the network name and the module page
 * credentials, and ReviewStep summarises everything before it is applied. Every edit builds a copy
 * of the immutable StarterForm and hands it to actions.formChange, so these composables keep no
 * state of their own and redraw from whatever form the caller passes back. networkStepChange
 * follows the same path for the nested NetworkForm. ReviewStep only reads the form, ui.board and
 * ModuleState and never changes anything.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.provisioning.NetworkForm
import info.fenvefen.prov.provisioning.StarterForm
import info.fenvefen.prov.provisioning.StarterUi
import info.fenvefen.prov.starter.starterTitle
import info.fenvefen.prov.ui.theme.brandRed

// Replaces the network part of the form and reports the new form.
private fun networkStepChange(actions: StarterActions, form: StarterForm, form1: NetworkForm) {
    // copy keeps the host, password and LTE fields as they are and swaps only net.
    actions.formChange(form.copy(net = form1))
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
    // isError, so the hint turns brandRed together with the field.
    Text(
        form.hostHint
            ?: ("Latin letters, digits, \"-\" and \"_\". The name on your network; " +
                "the access point keeps its FENVEFEN-… name."),
        style = MaterialTheme.typography.bodySmall,
        color = if (form.host.isNotBlank() && (form.hostProblem != null)) brandRed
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
