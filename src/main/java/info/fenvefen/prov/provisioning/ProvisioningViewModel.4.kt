package info.fenvefen.prov.provisioning

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ProvisioningViewModel(application: Application) : AndroidViewModel(application) {
    private var api: DeviceApi? = null
    private var currentBssid: String? = null
    private var socket: CommandSocket? = null
    private var expectRestart = false

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // Access points whose module did not answer, lowercased.
    private val autoFailed = mutableSetOf<String>()

    fun loadState() {
        val conn = api ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            conn.getAll()
                .onSuccess {
                    rememberPassport(it)
                    _state.value = _state.value.copy(busy = false, module = it, stage = Stage.CARD, notice = null)
                    noticeStarter(it)
                }
                .onFailure { e ->
                    currentBssid?.let { autoFailed.add(it.lowercase()) }
                    _state.value = _state.value.copy(
                        busy = false,
                        stage = Stage.SEARCH,
                        notice = "The module did not respond: ${e.message}"
                    )
                }
        }
    }

    fun openNetwork() {
        val module = _state.value.module ?: return
        val project = _state.value.project
        val starterSsid = module.net.ssid.ifEmpty { project?.wifiSsid ?: "" }
        _state.value = _state.value.copy(
            stage = Stage.NETWORK,
            networkForm = NetworkForm(
                netmode = module.net.netmode,
                ssid = starterSsid,
                // The project's password is prefilled only when the SSID was taken from the project.
                password = if (module.net.ssid.isEmpty() && starterSsid.isNotEmpty()) project?.wifiPassword ?: "" else "",
                static = module.net.staticAddress,
                ip = module.net.ip.takeIf { it != "0.0.0.0" } ?: "",
                gateway = module.net.gateway.takeIf { it != "0.0.0.0" } ?: "",
                subnet = module.net.subnet.takeIf { it != "0.0.0.0" } ?: "",
                dns1 = module.net.dns1.takeIf { it != "0.0.0.0" } ?: "",
                dns2 = module.net.dns2.takeIf { it != "0.0.0.0" } ?: "",
                port = module.net.port.toString()
            )
        )
    }

    fun openCredentials() {
        val module = _state.value.module ?: return
        val project = _state.value.project
        _state.value = _state.value.copy(
            stage = Stage.CREDENTIALS,
            credentialsForm = CredentialsForm(
                user = project?.user ?: "",
                password = project?.password ?: "",
                confirm = project?.user ?: "",
                confirmPassword = project?.password ?: "",
                host = module.net.host
            )
        )
    }

    fun openPins() {
        val module = _state.value.module
        val pinMap = module?.pins
        if (pinMap == null) {
            _state.value = _state.value.copy(
                notice = "This firmware does not report its pin map — update the module first."
            )
            return
        }
        _state.value = _state.value.copy(
            stage = Stage.PINS,
            pinForm = PinForm(
                outputs = pinMap.outputs.map { output ->
                    OutputRow(
                        index = output.index,
                        name = output.label,
                        pin = output.pin.toString(),
                        activeHigh = output.activeHigh,
                        bootHigh = output.bootHigh
                    )
                },
                inputs = pinMap.inputs.map { input ->
                    InputRow(
                        index = input.index,
                        name = input.label,
                        pin = input.pin.toString(),
                        normallyClosed = input.normallyClosed,
                        enabled = input.enabled,
                        holdText = input.holdMs.toString()
                    )
                }
            )
        )
    }

    // Current values are pre-filled from the device, not from defaults.
    fun openDelays() {
        val conn = api ?: return
        _state.value = _state.value.copy(stage = Stage.DELAYS, busy = true)
        viewModelScope.launch {
            conn.getDelays()
                .onSuccess { _state.value = _state.value.copy(busy = false, delaysForm = DelaysForm.fromFields(it)) }
                .onFailure { e -> _state.value = _state.value.copy(busy = false, notice = e.message) }
        }
    }

    fun updateDelaysForm(form: DelaysForm) {
        _state.value = _state.value.copy(delaysForm = form)
    }

    fun applyDelays() {
        val form = _state.value.delaysForm
        form.validate()?.let { msg ->
            _state.value = _state.value.copy(notice = msg)
            return
        }
        val socket = socket
        if (socket == null) {
            _state.value = _state.value.copy(
                notice = "No connection to the module — reconnect and try again."
            )
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, notice = null)
            // A rejection keeps the delays screen open with the form as typed.
            socket.send("delays") { it.putAll(form.toFields()) }
                .onSuccess { fields ->
                    val saved = fields["delays"].toString().trim() == "1"
                    _state.value = _state.value.copy(
                        busy = false,
                        stage = if (saved) Stage.CARD else Stage.DELAYS,
                        notice = if (saved) "Timing saved" else "The module rejected the values: $fields"
                    )
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        busy = false,
                        notice = "No acknowledgement received — reopen the screen and check."
                    )
                }
        }
    }

    fun updatePinForm(form: PinForm) { _state.value = _state.value.copy(pinForm = form) }

    fun applyPins() {
        val form = _state.value.pinForm
        form.validate()?.let { msg ->
            _state.value = _state.value.copy(notice = msg)
            return
        }
        val payload = buildJsonObject {
            putJsonArray("out") {
                for (row in form.outputs) {
                    addJsonObject {
                        put("pin", row.pin.toIntOrNull() ?: 0)
                        put("act", if (row.activeHigh) 1 else 0)
                        put("boot", if (row.bootHigh) 1 else 0)
                    }
                }
            }
            putJsonArray("") {
                for (row in form.inputs) {
                    addJsonObject {
                        put("pin", row.pin.toIntOrNull() ?: 0)
                        put("inv", if (row.normallyClosed) 1 else 0)
                        put("", if (row.enabled) 1 else 0)
                        put("hold", row.holdText.toIntOrNull() ?: 50)
                    }
                }
            }
        }
        val socket = socket ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, notice = null)
            // The module restarts after taking a new pin map; the flag marks that drop as expected.
            expectRestart = true
            socket.sendObject("pinupd", payload)
                .onSuccess { fields ->
                    if (fields.containsKey("error")) {
                        expectRestart = false
                        _state.value = _state.value.copy(
                            busy = false,
                            notice = "The module rejected the pin map: ${fields["error"].toString().trim()}"
                        )
                    } else {
                        _state.value = _state.value.copy(
                            busy = false,
                            stage = Stage.CARD,
                            notice = "Pin map saved. The module is restarting."
                        )
                    }
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        busy = false,
                        notice = "No acknowledgement received. The pin map may still have been applied — reconnect and check."
                    )
                }
        }
    }

}
