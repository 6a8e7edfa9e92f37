package info.fenvefen.prov.ui

import info.fenvefen.prov.provisioning.ConnectForm
import info.fenvefen.prov.provisioning.CredentialsForm
import info.fenvefen.prov.provisioning.DelaysForm
import info.fenvefen.prov.provisioning.NetworkForm
import info.fenvefen.prov.provisioning.PinForm
import info.fenvefen.prov.provisioning.ProjectForm
import info.fenvefen.prov.wifi.FoundModule

/**
 * Navigation and action callbacks threaded through the screens as a single
 * immutable bundle, so a screen takes one parameter instead of one lambda per
 * action. Form updates take the new form value.
 */
data class ProvActions(
    // Onboarding
    val requestPermission: () -> Unit,
    val connect: (FoundModule) -> Unit,
    val blink: () -> Unit,
    val refresh: () -> Unit,
    val disconnect: () -> Unit,
    val dismissMessage: () -> Unit,
    // Connected home
    val openNetwork: () -> Unit,
    val openCredentials: () -> Unit,
    val applyTime: () -> Unit,
    val back: () -> Unit,
    // Network / credentials / host / PIN
    val networkFormChange: (NetworkForm) -> Unit,
    val credentialsFormChange: (CredentialsForm) -> Unit,
    val applyNetwork: () -> Unit,
    val applyHost: () -> Unit,
    val applyCredentials: () -> Unit,
    val openPins: () -> Unit,
    val pinFormChange: (PinForm) -> Unit,
    val applyPins: () -> Unit,
    // Connect dialog and passports
    val connectFormChange: (ConnectForm) -> Unit,
    val connectConfirm: () -> Unit,
    val connectCancel: () -> Unit,
    val openPassports: () -> Unit,
    val forgetPassport: (String) -> Unit,
    val exportPassport: (bssid: String) -> Pair<String, String>?,
    val importPassport: (blob: String, code: String) -> Boolean,
    // Diagnostics and device control
    val openLan: (String) -> Unit,
    val openLog: () -> Unit,
    val reboot: (Boolean) -> Unit,
    val updateSensor: (String, String, String, String, String, String) -> Unit,
    val openDoor: () -> Unit,
    val silenceSiren: () -> Unit,
    val openDelays: () -> Unit,
    val delaysFormChange: (DelaysForm) -> Unit,
    val applyDelays: () -> Unit,
    // Site modules and projects
    val addModule: (bssid: String, ssid: String) -> Unit,
    val removeModule: (String) -> Unit,
    val probeSite: () -> Unit,
    val openProjects: () -> Unit,
    val openSite: () -> Unit,
    val openProject: (String) -> Unit,
    val newProject: () -> Unit,
    val editProject: (String) -> Unit,
    val projectFormChange: (ProjectForm) -> Unit,
    val saveProject: () -> Unit,
    val deleteProject: (String) -> Unit,
    // News
    val openNews: () -> Unit,
    // Starter actions
    val starter: StarterActions,
)
