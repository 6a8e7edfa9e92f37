/*
 * Shows a welcome screen until the user moves on, then renders the provisioning screen from a
 * ViewModel's state. Data flows one way: state comes out of the ViewModel into ProvisioningScreen,
 * and user events go back in through the ProvActions and StarterActions callbacks. Permission
 * requests and file picking use activity-result launchers created here. Their results return to
 * the ViewModel through onPermissionResult and starterFirmwarePicked. The promo is refreshed each
 * time the lifecycle reaches the started state.
 */
package info.fenvefen.prov

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import info.fenvefen.prov.provisioning.ProvisioningViewModel
import info.fenvefen.prov.ui.ProvActions
import info.fenvefen.prov.ui.ProvisioningScreen
import info.fenvefen.prov.ui.StarterActions
import info.fenvefen.prov.ui.WelcomeScreen

/**
 * Builds the Compose UI for MainActivity.
 */
@Composable
fun MainActivityContent() {
    // Tracks whether the user has tapped "Get started" on the Welcome screen.
    // Pure UI state (no ViewModel) — resets on configuration change.
    var showWelcome by remember { mutableStateOf(true) }
    // Because this branch returns early, the ViewModel, the state collection and both launchers
    // are created only after the user leaves the welcome screen.
    if (showWelcome) {
        // Setting the flag to false triggers recomposition, and the next pass takes the
        // provisioning path below.
        WelcomeScreen(onGetStarted = { showWelcome = false })
        return
    }

    // The ViewModel is scoped to the nearest ViewModelStoreOwner, so it survives a configuration
    // change. showWelcome does not, so after a rotation the welcome screen shows again while the
    // ViewModel keeps its state.
    val vm: ProvisioningViewModel = viewModel()

    // Collected with the lifecycle so collection stops while the app is in
    // the background.
    val s by vm.state.collectAsStateWithLifecycle()

    // Re-fetch the promo each time the app returns to the foreground.
    LifecycleStartEffect(vm) {
        // This also runs on the first start after the welcome screen is dismissed, not only on
        // later returns from the background.
        vm.refreshPromo()
        // LifecycleStartEffect requires a stop or dispose block. It is empty because there is
        // nothing to undo when the app stops.
        onStopOrDispose { }
    }

    // The ViewModel gets one combined flag. For example, results of {A: true, B: false} give
    // false, and true means every requested permission was granted. An empty results map also
    // gives true, because all() is true on an empty collection.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results -> vm.onPermissionResult(results.values.all { it }) }
    val docLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) vm.starterFirmwarePicked(uri) }

    // actions holds the *Action objects and method references (forwarding to vm) and lambdas for
    // the launchers (ActivityResultLauncher isn't part of ViewModel state, so it
    // has to be wired from outside).
    ProvisioningScreen(
        s = s,
        actions = ProvActions(
            requestPermission = { permLauncher.launch(vm.permissionsRequired()) },
            connect = OpenConnectAction(vm),
            blink = BlinkAction(vm),
            refresh = LoadStateAction(vm),
            disconnect = DisconnectAction(vm),
            dismissMessage = vm::dismissMessage,
            openNetwork = vm::openNetwork,
            openCredentials = vm::openCredentials,
            applyTime = vm::applyTime,
            back = vm::backToCard,
            networkFormChange = vm::updateNetworkForm,
            credentialsFormChange = vm::updateCredentialsForm,
            applyNetwork = vm::applyNetwork,
            applyHost = vm::applyHost,
            applyCredentials = vm::applyCredentials,
            openPins = vm::openPins,
            pinFormChange = vm::updatePinForm,
            applyPins = vm::applyPins,
            connectFormChange = vm::updateConnectForm,
            connectConfirm = vm::connect,
            connectCancel = vm::cancelConnect,
            openPassports = vm::openPassports,
            forgetPassport = vm::forgetPassport,
            exportPassport = vm::exportPassport,
            importPassport = vm::importPassport,
            openLan = vm::connectLan,
            openLog = vm::openLog,
            reboot = vm::reboot,
            updateSensor = vm::updateSensor,
            openDoor = vm::openDoor,
            silenceSiren = vm::silenceSiren,
            openDelays = vm::openDelays,
            delaysFormChange = vm::updateDelaysForm,
            applyDelays = ApplyDelaysAction(vm),
            addModule = AddModuleToSiteAction(vm),
            removeModule = RemoveModuleFromSiteAction(vm),
            probeSite = ProbeSiteAction(vm),
            openProjects = OpenProjectsAction(vm),
            openSite = OpenSiteAction(vm),
            openProject = OpenProjectAction(vm),
            newProject = NewProjectAction(vm),
            editProject = EditProjectAction(vm),
            projectFormChange = UpdateProjectFormAction(vm),
            saveProject = SaveProjectAction(vm),
            deleteProject = DeleteProjectAction(vm),
            openNews = OpenNewsAction(vm),
            starter = StarterActions(
                openSetup = StarterOpenSetupAction(vm),
                refresh = StarterRefreshAction(vm),
                formChange = StarterFormChangeAction(vm),
                next = StarterNextAction(vm),
                back = StarterBackAction(vm),
                rescan = StarterRescanAction(vm),
                pickFirmware = { docLauncher.launch(arrayOf("*/*")) },
                uploadFirmware = StarterFirmwareUploadAction(vm),
                cancelFirmware = StarterFirmwareCancelAction(vm),
                setSite = StarterSetSiteAction(vm),
                closeDone = StarterCloseDoneAction(vm),
            ),
        ),
    )
}
