/*
 * The app's frame once past the welcome screen: BrandHeader on top with the stage's icon buttons
 * and overflow menu, MainNav at the bottom, the current message with a dismiss button, and in
 * between the screen that UiState.stage names. It only reads the state and hands user intent to
 * ProvActions.
 */
package info.fenvefen.prov.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import info.fenvefen.prov.device.ModuleKind
import info.fenvefen.prov.provisioning.Stage
import info.fenvefen.prov.provisioning.StarterView
import info.fenvefen.prov.provisioning.UiState

/** The whole app screen for state [s]. */
@Composable
fun ProvisioningScreen(s: UiState, actions: ProvActions) {
    val context = LocalContext.current
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            BrandHeader(
                subtitle = subtitle(s),
                modifier = Modifier.padding(top = 8.dp),
                iconActions = iconActions(s, actions),
                barActions = barActions(s, actions),
            )
        },
        bottomBar = {
            MainNav(
                current = navItem(s.stage),
                siteEnabled = s.project != null,
                newsBadge = s.promoUnseen,
                onSelect = { item ->
                    when (item) {
                        NavItem.HOME -> actions.openProjects()
                        NavItem.SITE -> actions.openSite()
                        NavItem.NEWS -> actions.openNews()
                        NavItem.RECORDS -> actions.openPassports()
                        NavItem.SHARE -> shareApk(context)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            s.message?.let { MessageBar(it, actions.dismissMessage) }
            // The weight gives the screens a bounded height, so their own scrolling and lazy
            // lists work.
            Box(Modifier.weight(1f).fillMaxWidth()) { StageContent(s, actions) }
        }
    }
}

/** The screen for the current stage. */
@Composable
private fun StageContent(s: UiState, actions: ProvActions) {
    when (s.stage) {
        Stage.PROJECTS -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.weight(1f, fill = false)) {
                ProjectsScreen(s.projects, s.moduleCounts, s.promo, actions.openProject, actions.editProject)
            }
            BrandOutlinedButton(actions.newProject, Modifier.fillMaxWidth()) { Text("New site") }
        }
        Stage.PROJECT_EDIT -> ProjectEditScreen(
            s.projectForm,
            actions.projectFormChange,
            actions.saveProject,
            actions.deleteProject,
        )
        Stage.PASSPORTS -> PassportsScreen(
            s.passports,
            actions.forgetPassport,
            actions.exportPassport,
            actions.importPassport,
            actions.openLan,
        )
        Stage.LOG -> LogScreen(s.systemLog, s.eventLog, s.busy)
        Stage.DELAYS -> DelaysScreen(s.delaysForm, !s.busy, actions.delaysFormChange, actions.applyDelays)
        Stage.PINS -> PinsScreen(s.pinForm, s.busy, actions.pinFormChange, actions.applyPins)
        Stage.NETWORK -> s.module?.let {
            NetworkScreen(it, s.networkForm, s.busy, actions.networkFormChange, actions.applyNetwork)
        }
        Stage.CREDENTIALS -> CredentialsScreen(
            s.credentialsForm,
            s.busy,
            actions.credentialsFormChange,
            actions.applyHost,
            actions.applyCredentials,
        )
        Stage.CARD -> {
            val module = s.module
            val done = s.starter.done
            when {
                // The result stays readable after the module has dropped off the link.
                s.starter.view == StarterView.DONE && done != null ->
                    StarterDoneScreen(done, s.starter.site, actions.starter)
                module == null -> Unit
                module.kind != ModuleKind.STARTER -> ModuleCard(module, s.busy, s.linkAlive, actions)
                s.starter.view == StarterView.SETUP ->
                    StarterSetup(module, s.starter, s.busy, actions.starter)
                else -> StarterCard(module, s.starter, s.busy, s.linkAlive, actions.starter)
            }
        }
        Stage.PERMISSION -> PermissionScreen(s.wifiEnabled, actions.requestPermission)
        Stage.SEARCH -> SearchScreen(s, actions)
        Stage.CONNECTING -> ConnectingScreen(s.connectingTo, actions.disconnect)
        Stage.NEWS -> NewsScreen(s.promo)
    }
}

/** The current message, with a button that dismisses it. */
@Composable
private fun MessageBar(text: String, onDismiss: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            BrandTextButton(onDismiss) { Text("OK") }
        }
    }
}

/** The header's subtitle: what the current screen is. */
private fun subtitle(s: UiState): String = when (s.stage) {
    Stage.PROJECTS -> "Sites"
    Stage.PROJECT_EDIT -> if (s.projectForm.id.isEmpty()) "New site" else "Edit site"
    Stage.PASSPORTS -> "Records"
    Stage.NEWS -> "News"
    Stage.LOG -> "Log"
    Stage.DELAYS -> "Door timers"
    Stage.PINS -> "Pin map"
    Stage.NETWORK -> "Network"
    Stage.CREDENTIALS -> "Name and login"
    Stage.CARD -> s.module?.net?.host?.takeIf { it.isNotBlank() } ?: s.connectingTo ?: "Module"
    else -> s.project?.title ?: "Sites"
}

/** The bottom-bar item that the stage belongs to. */
private fun navItem(stage: Stage): NavItem = when (stage) {
    Stage.PROJECTS, Stage.PROJECT_EDIT -> NavItem.HOME
    Stage.NEWS -> NavItem.NEWS
    Stage.PASSPORTS -> NavItem.RECORDS
    else -> NavItem.SITE
}

/** Icon buttons on the header's right: back from sub-screens, and a starter card's refresh. */
private fun iconActions(s: UiState, actions: ProvActions): List<IconAction> = when (s.stage) {
    Stage.PROJECT_EDIT -> listOf(IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Back", actions.openProjects))
    Stage.NETWORK, Stage.CREDENTIALS, Stage.PINS, Stage.LOG, Stage.DELAYS ->
        listOf(IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Back", actions.back, enabled = !s.busy))
    Stage.CARD ->
        if (s.module?.kind == ModuleKind.STARTER && s.starter.view == StarterView.CARD) {
            listOf(IconAction(Icons.Filled.Refresh, "Refresh", actions.starter.refresh, enabled = !s.busy))
        } else {
            emptyList()
        }
    else -> emptyList()
}

/** The overflow menu: on a module card, its settings screens and commands. */
private fun barActions(s: UiState, actions: ProvActions): List<BarAction> {
    val module = s.module
    if (s.stage != Stage.CARD || module == null) return emptyList()
    val idle = !s.busy
    return listOfNotNull(
        BarAction({ Text("Refresh") }, idle, actions.refresh),
        BarAction({ Text("Network") }, idle, actions.openNetwork),
        BarAction({ Text("Name and login") }, idle, actions.openCredentials),
        BarAction({ Text("Pin map") }, idle, actions.openPins),
        // Door and buzzer timers exist only on a door module.
        if (module.kind == ModuleKind.DOOR) BarAction({ Text("Door timers") }, idle, actions.openDelays) else null,
        BarAction({ Text("Log") }, idle, actions.openLog),
        BarAction({ Text("Set the clock") }, idle, actions.applyTime),
        BarAction({ Text("Blink") }, idle, actions.blink),
        BarAction({ Text("Restart") }, idle) { actions.reboot(false) },
        BarAction({ Text("Hard restart") }, idle) { actions.reboot(true) },
        BarAction({ Text("Disconnect") }, onClick = actions.disconnect),
    )
}
