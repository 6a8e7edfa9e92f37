/*
 * Shows an editable form for the two door timers and hands every edit back to the caller as a new
 * DelaysForm copy, so the screen keeps no state of its own. Each keystroke is filtered to digits
 * and cut to three characters before onChange runs, so the form the caller stores only ever holds
 * such strings, possibly empty. Applying is left to onApply, which takes no arguments, so the
 * caller sends whatever form it last received through onChange.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import info.fenvefen.prov.provisioning.DelaysForm

/**
 * The door timers — `Tdoor` (strike time) and `Tbuzzer` (alarm delay) — entered
 * in whole seconds. Input keeps digits only, at most three of them.
 */
@Composable
fun DelaysScreen(form: DelaysForm, enabled: Boolean, onChange: (DelaysForm) -> Unit, onApply: () -> Unit) {
    // Help texts make the column long, so it scrolls, with 12 dp between every child.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The filter keeps digits in order and then the first three, so pasting "1a2b34" yields
        // "123". Clearing the field gives "", and the form can hold that. Only length and
        // characters are limited here, so a value such as "300" reaches the form unchanged.
        OutlinedTextField(
            value = form.tdoor, onValueChange = { onChange(form.copy(tdoor = it.filter(Char::isDigit).take(3))) },
            label = { Text("Strike time (s)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true, modifier = Modifier.fillMaxWidth())
        // Help text for the field above. The 1 to 250 range is stated here only and is not checked
        // in this screen.
        Text(
            "How long the lock stays released after a valid card or the exit button. 1 to 250 seconds; the factory value is 6.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HorizontalDivider()

        // Same filter as the strike field; the copy changes only tbuzzer and leaves tdoor as it
        // was.
        OutlinedTextField(
            value = form.tbuzzer, onValueChange = { onChange(form.copy(tbuzzer = it.filter(Char::isDigit).take(3))) },
            label = { Text("Alarm delay (s)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Text(
            "How long the door may stand open before the siren sounds. 5 to 250 seconds. This is not the unlock time: the lock re-locks on its own, but a door propped open keeps counting.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        HorizontalDivider()
        // Closing notes under a divider that apply to both timers.
        Text(
            "Both need the door magnet wired and switched on — without it the firmware cannot tell an open door from a closed one, and the alarm delay means nothing.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "The module does not restart: these take effect at once.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        BrandButton(onApply, enabled = enabled) { Text("Apply timers") }
    }
}
