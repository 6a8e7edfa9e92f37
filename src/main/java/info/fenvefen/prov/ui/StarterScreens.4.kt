/*
 * Renders the three-step starter wizard as one scrolling column whose content comes entirely from
 * the StarterUi passed in. Its step picks the title and which step composable runs, and its
 * progress text adds a row with an animated logo. The busy flag disables both navigation buttons.
 * Apart from scroll position, the screen keeps no state of its own, and the step changes only
 * through the back and next callbacks in StarterActions.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.provisioning.StarterStep
import info.fenvefen.prov.provisioning.StarterUi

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
