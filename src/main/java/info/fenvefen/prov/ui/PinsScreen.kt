/*
 * Renders an editable GPIO map for the module's outputs and inputs, and adds a short explanatory
 * note under some cards. It keeps no state of its own: each edit builds a replacement PinForm
 * through form.withOutput or form.withInput and hands it to onChange, so the caller must store
 * that result and recompose with it or the edit is lost. Nothing is sent while editing; only the
 * Apply button calls onApply. PinField and ToggleRow are the small shared controls that every card
 * repeats.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.provisioning.InputRow
import info.fenvefen.prov.provisioning.OutputRow
import info.fenvefen.prov.provisioning.PinForm

/**
 * GPIO assignment. Roles stay fixed by the firmware —
 * only which physical pin each named line rides on is editable here.
 */
@Composable
fun PinsScreen(
    form: PinForm,
    busy: Boolean,
    onChange: (PinForm) -> Unit,
    onApply: () -> Unit,
) {
    // The column scrolls because its height grows with the sizes of form.outputs and form.inputs,
    // and the cards can run past the screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Roles are fixed by the firmware — only the wiring is configurable " +
                "here. The module restarts after saving: interrupts are attached " +
                "to the old pins until it does.",
            style = MaterialTheme.typography.bodySmall,
        )

        Text("Outputs", style = MaterialTheme.typography.titleMedium)
        // Notes and hints here are chosen by list position, not by label, so reordering
        // form.outputs would move them to other cards.
        form.outputs.forEachIndexed { i, o ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(o.label, style = MaterialTheme.typography.titleSmall)

                    // Each callback copies the output as captured in this composition and changes
                    // one field, so the other settings of that output are carried over unchanged.
                    PinField(
                        value = o.pin,
                        // The third output is optional (0 = leave unconnected).
                        hint = if (i == 2) "GPIO (0 = unused)" else "GPIO",
                        onValueChange = { onChange(form.withOutput(i, o.copy(pin = it))) },
                    )
                    // The label always describes the current state of the switch, not the action
                    // that tapping it would take.
                    ToggleRow(
                        checked = o.activeHigh,
                        label = if (o.activeHigh) "Turns on with HIGH" else "Turns on with LOW",
                        onCheckedChange = {
                            onChange(form.withOutput(i, o.copy(activeHigh = it)))
                        },
                    )
                    // This is separate from the polarity above: it sets the raw level at start-up,
                    // whichever level counts as "on".
                    ToggleRow(
                        checked = o.bootHigh,
                        label = if (o.bootHigh) "HIGH at power-up" else "LOW at power-up",
                        onCheckedChange = {
                            onChange(form.withOutput(i, o.copy(bootHigh = it)))
                        },
                    )
                    // Only the first output card shows this note.
                    if (i == 0) {
                        Text(
                            "For the lock the power-up level decides whether the door " +
                                "is held locked or released between power-up and the " +
                                "first command.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        HorizontalDivider()

        Text("Inputs", style = MaterialTheme.typography.titleMedium)
        form.inputs.forEachIndexed { i, inp ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(inp.label, style = MaterialTheme.typography.titleSmall)

                    // Switching an input off copies it with only enabled changed, so its pin,
                    // contact type and hold time stay in the form and reappear if it is switched
                    // back on.
                    ToggleRow(
                        checked = inp.enabled,
                        label = if (inp.enabled) "In use" else "Not wired",
                        onCheckedChange = {
                            onChange(form.withInput(i, inp.copy(enabled = it)))
                        },
                    )

                    // A disabled input shows only its switch, so its other fields cannot be edited
                    // until it is enabled again.
                    if (inp.enabled) {
                        PinField(
                            value = inp.pin,
                            hint = "GPIO",
                            onValueChange = { onChange(form.withInput(i, inp.copy(pin = it))) },
                        )
                        ToggleRow(
                            checked = inp.normallyClosed,
                            label = if (inp.normallyClosed) "NC (closed at rest)" else "NO (open at rest)",
                            onCheckedChange = {
                                onChange(form.withInput(i, inp.copy(normallyClosed = it)))
                            },
                        )
                        // Input is reduced to digits and then cut to four characters: pasting
                        // "12a34b5" stores "1234", so the largest value is 9999. An empty string
                        // is also accepted, and this screen does not convert it to a number.
                        OutlinedTextField(
                            value = inp.holdText,
                            onValueChange = {
                                val digits = it.filter { c -> c.isDigit() }.take(4)
                                onChange(form.withInput(i, inp.copy(holdText = digits)))
                            },
                            label = { Text("Hold time (ms, 10–5000)") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else if (i == 1) {
                        // This warning appears only on the second input card, and only while that
                        // input is off.
                        Text(
                            "With no door magnet the firmware cannot tell an open " +
                                "door from a closed one — breach and door-held-open " +
                                "alarms stop working.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        // This is text only. PinField limits entry to digits and length and does not reject any
        // particular pin number.
        Text(
            "GPIO 0 and 6–11 are refused: 0 is a boot strapping pin and 6–11 " +
                "carry the flash SPI bus. Assigning one of those can leave the " +
                "module unable to start.",
            style = MaterialTheme.typography.bodySmall,
        )

        // The button is disabled while busy is true, which stops a second apply from starting
        // while one is running.
        BrandButton(
            enabled = !busy,
            onClick = onApply,
            content = { Text("Apply pin map") },
        )
    }
}

/** Digits only, capped at two characters. */
@Composable
private fun PinField(
    value: String,
    hint: String,
    onValueChange: (String) -> Unit,
) {
    // The number keyboard is only a hint, since pasted or hardware-typed text can still contain
    // other characters. The filter removes non-digits and keeps the first two, so "3x9" becomes
    // "39" and the range is 0 to 99.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter { c -> c.isDigit() }.take(2)) },
        label = { Text(hint) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.width(200.dp),
    )
}

/**
 * Shows a switch next to a caller-supplied label. Callers pass a label that already reflects the
 * checked state.
 */
@Composable
private fun ToggleRow(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The switch does not change its own position. It reports the requested value, and it
        // moves only when the caller feeds back a changed form.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
