/*
 * Holds the connection to a device module and drives a starter board's setup wizard for the UI.
 * All UI data lives in one immutable UiState inside a MutableStateFlow; each change replaces it
 * with a copy. The wizard moves from the board card into SETUP, pre-filled by starterOpenSetup. It
 * then steps NETWORK, ACCOUNT, REVIEW through starterNext and starterBack, and ends in
 * starterApply, which runs in a single tracked job. The socket, api and jobs are nullable fields
 * that disconnect tears down in a fixed order. Actions that need the device return early once api
 * is null.
 */
package info.fenvefen.prov.provisioning

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.device.ModuleKind
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.starter.GlazeKind
import info.fenvefen.prov.starter.StarterPrefs
import info.fenvefen.prov.starter.glazeKind
import info.fenvefen.prov.wifi.ApConnector
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProvisioningViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application
    private val connector = ApConnector(application)
    /**
     * Null whenever no module is connected; disconnect clears it together with api.
     */
    private var socket: CommandSocket? = null
    private var api: DeviceApi? = null
    private var connectJob: Job? = null
    private var watchJob: Job? = null
    /**
     * Tracks the running apply so that only one can run at a time.
     */
    private var starterJob: Job? = null
    /** True while the starter apply runs; cleared when it ends. */
    private var starterBusy = false

    /** Credentials for the current module. */
    private var credentials = DeviceCredentials()

    /**
     * Every update reads the current value and writes back a copy, so fields not named in
     * copy(...) are kept.
     */
    private val _state = MutableStateFlow(UiState())

    /**
     * Jobs are cancelled before the socket is closed and api is cleared. Afterwards,
     * starterRefresh, starterRescan and noticeStarter all return at their api null check. The
     * saved site survives the reset, but the board, form and progress do not.
     */
    fun disconnect() {
        connectJob?.cancel()
        connectJob = null
        starterJob?.cancel()
        starterJob = null
        // Cleared here and not only in the apply job's finally block, so starterBack works again
        // at once.
        starterBusy = false
        watchJob?.cancel()
        watchJob = null
        _state.value = _state.value.copy(watching = false)
        socket?.close()
        socket = null
        api = null
        connector.release()
        _state.value = _state.value.copy(
            stage = Stage.SEARCH,
            module = null,
            identity = null,
            starter = StarterUi(site = _state.value.starter.site),
            starterApplying = false
        )
    }

    fun dismissMessage() {
        _state.value = _state.value.copy(message = null)
    }

    /**
     * viewModelScope is cancelled by the framework, so only the socket and the Wi-Fi connector
     * need releasing here.
     */
    override fun onCleared() {
        socket?.close()
        connector.release()
        super.onCleared()
    }

    private fun resetStarter() {
        _state.value = _state.value.copy(starter = StarterUi(site = _state.value.starter.site))
    }

    private fun updateStarter(change: (StarterUi) -> StarterUi) {
        _state.value = _state.value.copy(starter = change(_state.value.starter))
    }

    /**
     * Reacts to a module's state. For a non-starter module, board data is wiped, but only when
     * some is present, which avoids a needless state emission. For a starter module, the stored
     * site is reloaded and the board is fetched.
     */
    private fun noticeStarter(module: ModuleState) {
        if (module.kind != ModuleKind.STARTER) {
            // Not a starter board: drop any board state, keep the site.
            if (_state.value.starter.board != null) {
                updateStarter { StarterUi(site = it.site) }
            }
            return
        }
        val api = api ?: return
        updateStarter { it.copy(site = StarterPrefs.site(app)) }
        viewModelScope.launch { loadStarter(api) }
    }

    fun starterRefresh() {
        val api = api ?: return
        viewModelScope.launch { loadStarter(api) }
    }

    fun starterOpenSetup() {
        val module = _state.value.module ?: return
        val board = _state.value.starter.board
        val project = _state.value.project
        // Prefill the form from the module's network settings, falling
        // back to the project's where the module has none.
        val ssid = module.net.ssid.ifEmpty { project?.wifiSsid ?: "" }
        // Modes 0, 1 and 3 are kept as reported; any other value becomes 1 if the module has LAN
        // and 0 otherwise. For example, mode 2 on a LAN board becomes 1.
        val netmode = if (module.net.netmode in listOf(0, 1, 3)) module.net.netmode
            else if (module.net.hasLan) 1 else 0
        // The Wi-Fi password is pre-filled only when the SSID was borrowed from the project,
        // because a module's own password isn't known here.
        val wifiPassword = if (module.net.ssid.isEmpty() && ssid.isNotEmpty()) project?.wifiPassword ?: "" else ""
        val ip = module.net.ip.takeIf { module.net.staticAddress && it != "0.0.0.0" } ?: ""
        val gateway = module.net.gateway.takeIf { it != "0.0.0.0" } ?: ""
        // A blank or zero subnet defaults to 255.255.255.0.
        val subnet = module.net.subnet.takeIf { it.isNotBlank() && it != "0.0.0.0" } ?: "255.255.255.0"
        val dns1 = module.net.dns1.takeIf { it != "0.0.0.0" } ?: ""
        val dns2 = module.net.dns2.takeIf { it != "0.0.0.0" } ?: ""
        val network = NetworkForm(
            netmode, ssid, wifiPassword, module.net.staticAddress,
            ip, gateway, subnet, dns1, dns2, module.net.port.toString()
        )
        val host = module.net.host.ifEmpty { board?.name ?: "" }
        val passDefault = module.passDefault || (board != null && board.passDefault)
        // A project password is only offered if it fits the device's
        // length limits and isn't the factory default.
        val password = project?.password
            ?.takeIf { it.length in 6..32 && it != DeviceCredentials().password } ?: ""
        // The user falls back from the project's user, to the current credentials, to the factory
        // default, keeping only names of 4 to 15 characters. For example, a project user "ab" is
        // skipped.
        updateStarter {
            val user = project?.user?.takeIf { u -> u.length in 4..15 }
                ?: credentials.user.takeIf { u -> u.length in 4..15 }
                ?: DeviceCredentials().user
            // The LTE fields are shown only when the board's glaze maps to LTE; a missing board
            // counts as an empty glaze.
            val lte = glazeKind(board?.glaze ?: "") == GlazeKind.LTE
            it.copy(
                view = StarterView.SETUP,
                step = StarterStep.NETWORK,
                form = StarterForm(
                    network = network,
                    hostname = host,
                    label = host,
                    user = user,
                    password = password,
                    passwordRepeat = password,
                    passDefault = passDefault,
                    lte = lte,
                    lteOn = module.net.lteOn ?: true,
                    apn = module.net.apn
                ),
                progress = null
            )
        }
        _state.value = _state.value.copy(message = null)
    }

    fun starterFormChange(form: StarterForm) {
        updateStarter { it.copy(form = form) }
    }

    /**
     * Validates only the current step before advancing. At REVIEW, starterApply is called and
     * re-checks both steps.
     */
    fun starterNext() {
        val starter = _state.value.starter
        val hasLan = _state.value.module?.net?.hasLan ?: false
        val error = when (starter.step) {
            StarterStep.NETWORK -> starter.form.validateNetwork(hasLan)
            StarterStep.ACCOUNT -> starter.form.validateAccount()
            StarterStep.REVIEW -> null
        }
        if (error != null) {
            _state.value = _state.value.copy(message = error)
            return
        }
        val next = when (starter.step) {
            StarterStep.NETWORK -> StarterStep.ACCOUNT
            StarterStep.ACCOUNT -> StarterStep.REVIEW
            StarterStep.REVIEW -> {
                starterApply()
                return
            }
        }
        updateStarter { it.copy(step = next) }
        _state.value = _state.value.copy(message = null)
    }

    /**
     * Ignored while an apply is running. Outside SETUP, and from the NETWORK step, it returns to
     * the board card.
     */
    fun starterBack() {
        if (starterBusy) return
        val starter = _state.value.starter
        if (starter.view != StarterView.SETUP) {
            updateStarter { it.copy(view = StarterView.CARD) }
            return
        }
        updateStarter {
            when (starter.step) {
                StarterStep.NETWORK -> it.copy(view = StarterView.CARD)
                StarterStep.ACCOUNT -> it.copy(step = StarterStep.NETWORK)
                StarterStep.REVIEW -> it.copy(step = StarterStep.ACCOUNT)
            }
        }
    }

    fun starterRescan() {
        val api = api ?: return
        viewModelScope.launch { rescanStarter(api) }
    }

    /**
     * The site is read back from StarterPrefs, so the UI shows what was actually stored.
     */
    fun starterSetSite(value: String) {
        StarterPrefs.setSite(app, value)
        updateStarter { it.copy(site = StarterPrefs.site(app)) }
    }

    fun starterApply() {
        // The form is captured now, so edits made during the apply don't reach runStarterApply.
        val form = _state.value.starter.form
        val module = _state.value.module ?: return
        val error = form.validateNetwork(module.net.hasLan) ?: form.validateAccount()
        if (error != null) {
            _state.value = _state.value.copy(message = error)
            return
        }
        // A repeated tap while the apply job is active does nothing.
        if (starterJob?.isActive == true) return
        starterJob = viewModelScope.launch {
            starterBusy = true
            _state.value = _state.value.copy(starterApplying = true, message = null)
            try {
                runStarterApply(form)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Also passes whether api has been cleared, as it is after a disconnect.
                failStarter("Setup stopped: ${e.message}", api == null)
            } finally {
                starterBusy = false
                _state.value = _state.value.copy(starterApplying = false)
                updateStarter { it.copy(progress = null) }
            }
        }
    }
}
