/*
 * Shows a dialog for editing the documentation site address. The text field starts from current
 * and edits stay local to the dialog. Save passes the edited text to onSave and then calls
 * onClose, while Cancel or dismissing the dialog calls only onClose and drops the edits.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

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
