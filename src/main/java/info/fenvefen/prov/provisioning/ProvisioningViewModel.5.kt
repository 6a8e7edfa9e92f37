package info.fenvefen.prov.provisioning

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.device.DeviceCredentials
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProvisioningViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // Active board session. `expectRestart` marks that the board is about to restart
    // (reboot or reconfiguration), so the next dropped connection is expected.
    private var api: DeviceApi? = null
    private var socket: CommandSocket? = null
    private var expectRestart: Boolean = false
    private var credentials: DeviceCredentials? = null

    // ── Navigation ─────────────────────────────────────────────────────────

    fun backToCard() {
        _state.value = _state.value.copy(
            stage = if (_state.value.module != null) Stage.CARD
                    else if (_state.value.project != null) Stage.SEARCH else Stage.PROJECTS,
            message = null
        )
    }

    // ── Module actions (update / reboot / reconfigure / blink) ──

    /** Sends `update`; the module acknowledges an accepted sensor with `"update"` = `1`. */
    fun updateSensor(id: String, title: String, place: String,
                     min: String, max: String, comp: String) {
        val sock = socket ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, message = null)
            sock.send("update") {
                put("", id); put("title", title); put("place", place)
                put("min", min); put("max", max); put("comp", comp)
            }.onSuccess { m ->
                val ok = m["update"].toString().trim() == "1"
                _state.value = _state.value.copy(
                    busy = false,
                    message = if (ok) "Sensor saved" else "The module did not accept the sensor")
                if (ok) loadState() // re-read the module state with the new configuration
            }.onFailure {
                _state.value = _state.value.copy(busy = false,
                    message = "No acknowledgement received — check the sensor on the card.")
            }
        }
    }

    /** Asks the module to restart; [hard] requests a hardware reset. */
    fun reboot(hard: Boolean) {
        val api = api ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, message = null)
            expectRestart = true
            api.reboot(hard).onSuccess { body ->
                val softOnly = hard && !body.contains("\"possible\":1")
                _state.value = _state.value.copy(busy = false, message = when {
                    softOnly -> "No watchdog chip on this board — restarting in software."
                    hard -> "Hardware reset requested. The module goes down for about 20 seconds."
                    else -> "Restarting."
                })
            }.onFailure { e ->
                expectRestart = false
                _state.value = _state.value.copy(busy = false,
                    message = "Could not ask the module to restart: ${e.message}")
            }
        }
    }

    // ── Forms: network ──────────────────────────────────────────────────────

    fun updateNetworkForm(form: NetworkForm) { _state.value = _state.value.copy(networkForm = form) }
    fun updateCredentialsForm(form: CredentialsForm) { _state.value = _state.value.copy(credentialsForm = form) }

    fun applyNetwork() {
        val form = _state.value.networkForm
        val hasLan = _state.value.module?.net?.hasLan ?: false
        form.validate(hasLan)?.let {
            _state.value = _state.value.copy(message = it); return
        }
        sendRestarting("network", form.toFields(), "Network settings sent")
    }

    // ── Forms: host name and credentials (each with its own restart) ──

    fun applyHost() {
        val form = _state.value.credentialsForm
        form.validateHost()?.let { _state.value = _state.value.copy(message = it); return }
        sendRestarting("hostupd", mapOf("host" to form.host.trim()), "New name sent")
    }

    fun applyCredentials() {
        val form = _state.value.credentialsForm
        form.validateCredentials()?.let { _state.value = _state.value.copy(message = it); return }
        sendRestarting("passupd", mapOf("user" to form.user, "pass" to form.password),
            "Login and password sent")
        credentials = DeviceCredentials(form.user, form.password)
    }

    fun applyTime() {
        val sock = socket ?: return
        val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val now = fmt.format(Date())
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            sock.send("timeupd") { put("utc", now) }
                .onSuccess {
                    _state.value = _state.value.copy(busy = false, message = "Time set")
                    loadState() // read the new time back from the module
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(busy = false, message = e.message)
                }
        }
    }

    /**
     * Sends reconfiguration that forces the board to restart: `network`/`hostupd`/`passupd`.
     * On acknowledgement the wizard returns to the card stage.
     */
    private fun sendRestarting(
        action: String,
        fields: Map<String, String>,
        okMessage: String,
    ) {
        val sock = socket ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, message = null)
            expectRestart = true // these actions end with a restart
            sock.send(action) { fields.forEach { (k, v) -> put(k, v) } }
                .onSuccess { obj ->
                    // `"0"` under the action key or an `error` key → the module rejected it,
                    // no restart follows.
                    val code = obj[action]?.toString()?.trim()
                    if (code == "0" || obj.containsKey("error")) {
                        expectRestart = false
                        _state.value = _state.value.copy(busy = false,
                            message = "The module rejected the command: " + (obj["error"] ?: obj["text"])
                                .toString().trim())
                    } else {
                        _state.value = _state.value.copy(stage = Stage.CARD, busy = false,
                            message = "$okMessage. The module is restarting.")
                    }
                }
                .onFailure {
                    // No acknowledgement: the command may still have been applied, so it is
                    // not re-sent.
                    _state.value = _state.value.copy(busy = false,
                        message = "No acknowledgement received. The command may still have been " +
                                "applied — reconnect and check the module state.")
                }
        }
    }

    // ── Locate (`blink`) ───────────────────────────────────────────────

    /** Runs the locate routine over the active socket. */
    fun blink() {
        val sock = socket ?: return
        viewModelScope.launch { sock.blinkRoutine(this@ProvisioningViewModel) }
    }

}
