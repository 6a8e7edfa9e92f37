/*
 * Shows the list of sites and the form for editing one, as stateless Compose UI driven by data and
 * callbacks from the caller. ProjectsScreen draws one card per project, using the counts map for
 * each card's module count, and adds the first promo item at the end. Tapping a card or its edit
 * button sends the project id back to the caller. ProjectEditScreen shows a ProjectForm and
 * reports each edit as a new copy of the form through onChange, so the caller must store that copy
 * and pass it back in for the field to update. Only the delete-confirmation flag lives here, and
 * saving and deleting are left to onSave and onDelete.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import info.fenvefen.prov.promo.Catalog
import info.fenvefen.prov.provisioning.ProjectForm
import info.fenvefen.prov.security.Projects

/**
 * Never changes projects itself. Ids go out through onOpen and onEdit, and counts is looked up by
 * project id.
 */
@Composable
fun ProjectsScreen(
    projects: List<Projects.Project>,
    counts: Map<String, Int>,
    promo: List<Catalog.Item>,
    onOpen: (String) -> Unit,
    onEdit: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The hint sits above the list rather than replacing it, so the promo card still appears
        // when there are no sites.
        if (projects.isEmpty()) {
            Text(
                "No sites yet. Create one — give it a name and, if you know them, " +
                        "the site network and the local server address. Everything you enter " +
                        "here is filled in for you on every module of this site.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each item's composition tied to its project when the list
            // reorders. Ids must be unique, because LazyColumn rejects duplicate keys.
            items(projects, key = { it.id }) { project ->
                val modules = counts[project.id] ?: 0
                // A project with no entry in counts is shown as having 0 modules.
                ProjectCard(
                    project,
                    modules,
                    onOpen = { onOpen(project.id) },
                    onEdit = { onEdit(project.id) },
                )
            }
            // Only the first promo item is shown, and an empty list adds nothing. The fixed key
            // "promo" must not equal any project id, or the keys would clash.
            promo.firstOrNull()?.let { featured ->
                item(key = "promo") { PromoCard(featured, Modifier.padding(top = 12.dp)) }
            }
        }
    }
}

@Composable
private fun ProjectCard(
    project: Projects.Project,
    modules: Int,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        // clickable comes before padding, so the touch area also covers the padded edges of the
        // row.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onOpen)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The null content description marks this icon as decorative, so accessibility
            // services skip it.
            Icon(
                ModuleIcons.Site, null, Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The weight lets the text take all remaining width, which pushes the edit button to
            // the row's end.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(project.title, style = MaterialTheme.typography.titleMedium)
                // Joins the address and the count phrase, dropping a blank address. For example,
                // "Main St 5" with 3 modules gives "Main St 5 · 3 modules", while a blank address
                // with 0 modules gives just "no modules yet".
                val s = listOfNotNull(
                    project.address.takeIf { it.isNotBlank() },
                    when (modules) {
                        0 -> "no modules yet"
                        1 -> "1 module"
                        else -> "$modules modules"
                    },
                ).joinToString(" · ")
                Text(
                    s,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The button handles its own click, so tapping it calls onEdit and not the row's
            // onOpen.
            IconButton(
                onClick = onEdit,
                modifier = Modifier.size(36.dp)
            ) { Icon(Icons.Filled.Edit, "Edit site") }
        }
    }
}

/**
 * Every field reads its value from form, so nothing changes on screen until the caller feeds the
 * updated form back in.
 */
@Composable
fun ProjectEditScreen(
    form: ProjectForm,
    onChange: (ProjectForm) -> Unit,
    onSave: () -> Unit,
    onDelete: (String) -> Unit,
) {
    // Uses remember rather than rememberSaveable, so an open dialog survives recomposition but not
    // a configuration change.
    var confirmDelete by remember { mutableStateOf(false) }
    if (confirmDelete) {
        // The dialog is shown only while the flag is set, and dismissing it by tapping outside or
        // pressing back clears the flag. Confirm clears the flag before calling onDelete, so the
        // dialog closes even if the caller keeps this screen shown.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete this site?") },
            text = {
                Text(
                    "The site is removed from this app only — nothing on any module changes. " +
                            "The modules keep their own saved credentials on each device."
                )
            },
            confirmButton = {
                BrandButton(onClick = {
                    confirmDelete = false
                    onDelete(form.id)
                }) { Text("Delete") }
            },
            dismissButton = {
                BrandTextButton(onClick = { confirmDelete = false }) {
                    Text("Cancel")
                }
            },
        )
    }

    // The form is scrollable because its many fields can be taller than the screen.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each field follows the same pattern: it copies form with only its own property changed
        // and hands the copy to onChange.
        OutlinedTextField(
            value = form.title,
            onValueChange = { onChange(form.copy(title = it)) },
            label = { Text("Site name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = form.address,
            onValueChange = { onChange(form.copy(address = it)) },
            label = { Text("Address (optional)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // ── Site network: prefilled on every module of the site ───────
        HorizontalDivider()
        Text("Site network", style = MaterialTheme.typography.titleMedium)
        Text(
            "Filled in for you on every module of this site, so the network password " +
                    "is typed once instead of once per module.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = form.wifiSsid,
            onValueChange = { onChange(form.copy(wifiSsid = it)) },
            label = { Text("Name (SSID)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The mask only changes how the text is drawn, and form.wifiPassword still holds the plain
        // text.
        OutlinedTextField(
            value = form.wifiPassword,
            onValueChange = { onChange(form.copy(wifiPassword = it)) },
            label = { Text("Password (PSK)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )

        // ── Local server: one per site ────────────────────────────────
        HorizontalDivider()
        Text("Local server", style = MaterialTheme.typography.titleMedium)
        Text(
            "There is one server per site and every module points at it.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Any text is accepted here, and nothing checks that it is an IP address.
        OutlinedTextField(
            value = form.serverHost,
            onValueChange = { onChange(form.copy(serverHost = it)) },
            label = { Text("Server IP") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Filtering runs on every change, including pastes, so "80a80" becomes "8080" and "123456"
        // becomes "12345". Only the length is capped, so the field can hold any value up to 99999,
        // and clearing it leaves an empty string.
        OutlinedTextField(
            value = form.serverPort,
            // Digits only, at most five of them
            onValueChange = { s -> onChange(form.copy(serverPort = s.filter { it.isDigit() }.take(5))) },
            label = { Text("Server port") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )

        // ── Default module auth ───────────────────────────────────────
        HorizontalDivider()
        Text("Module login", style = MaterialTheme.typography.titleMedium)
        Text(
            "Usually the same across a site. Leave empty to enter it per module.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Leaving the username and password empty means they are entered on each module instead.
        OutlinedTextField(
            value = form.user,
            onValueChange = { onChange(form.copy(user = it)) },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = form.password,
            onValueChange = { onChange(form.copy(password = it)) },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )

        // ── Note ──────────────────────────────────────────────────────
        HorizontalDivider()
        // Without singleLine, the note can span several lines.
        OutlinedTextField(
            value = form.note,
            onValueChange = { onChange(form.copy(note = it)) },
            label = { Text("Note (optional)") },
            modifier = Modifier.fillMaxWidth(),
        )
        // onSave takes no arguments, so the caller saves the form it already holds, which is the
        // latest one passed through onChange.
        BrandButton(onClick = onSave) { Text("Save site") }
        // An empty id marks a site that has not been saved yet, so the delete option is hidden
        // because there is nothing to remove.
        if (form.id.isNotEmpty()) {
            // This does not delete anything directly. It opens the confirmation dialog, and
            // onDelete runs only from that dialog.
            BrandTextButton(onClick = { confirmDelete = true }) { Text("Delete site") }
        }
    }
}
