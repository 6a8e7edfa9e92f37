package info.fenvefen.prov.provisioning

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.fenvefen.prov.Haptics
import info.fenvefen.prov.device.AllParser
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.device.ModuleKind
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.wifi.ApConnector
import info.fenvefen.prov.wifi.FoundModule
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class ProvisioningViewModel(private val app: Application) : AndroidViewModel(app) {

    private val connector = ApConnector(app)

    private var api: DeviceApi? = null
    private var socket: CommandSocket? = null
    private var connectJob: Job? = null
    private val _state = MutableStateFlow(UiState())

    // identity of the access point being joined and the login used on it
    private var credentials: DeviceCredentials? = null
    private var currentBssid: String? = null
    private var currentSsid: String? = null
    private var currentAp: FoundModule? = null

    // time of the last frame received from the module
    private var lastFrameAt = 0L

    private var openRequestedAt = 0L

    // lower-cased BSSIDs whose access point could not be joined
    private val autoFailed = mutableSetOf<String>()
    private var watchJob: Job? = null

    private fun beginConnect(module: FoundModule, form: ConnectForm) {
        credentials = DeviceCredentials(user = form.user, password = form.password)
        currentBssid = module.bssid
        currentSsid = module.ssid
        currentAp = module
        resetStarter()
        connectJob = viewModelScope.launch {
            _state.value = _state.value.copy(
                stage = Stage.CONNECTING,
                connectingSsid = module.ssid,
                probeResult = null,
                connectForm = form,
                busy = true,
                message = null,
            )
            when (val result = connector.connect(module.ssid, module.bssid, form.apPassword)) {
                is ApConnector.Result.Failed -> {
                    autoFailed.add(module.bssid.lowercase())
                    _state.value = _state.value.copy(
                        stage = Stage.SEARCH,
                        connectingSsid = null,
                        busy = false,
                        message = result.reason,
                    )
                }

                is ApConnector.Result.Connected -> {
                    val network = result.network
                    api = DeviceApi(DeviceApi.apUrl(), credentials, network)
                    socket = CommandSocket(CommandSocket.apUrl(), credentials, network).apply {
                        onSnapshot = this@ProvisioningViewModel::onSnapshot
                        onDelta = this@ProvisioningViewModel::onDelta
                        connect()
                        requestState()
                    }
                    startWatching()
                    loadState()
                }
            }
        }
    }

    /** Save the module just reached together with the login used on it.
     *  A no-op when no access point has been joined. */
    private fun rememberPassport(module: ModuleState) {
        val bssid = currentBssid ?: return
        autoFailed.remove(bssid.lowercase())
        val form = _state.value.connectForm
        Passports.save(
            app, Passports.Entry(
                bssid,
                currentSsid,
                _state.value.project?.id.orEmpty(),
                when (module.kind) {
                    ModuleKind.DOOR -> "door"
                    ModuleKind.STARTER -> "starter"
                    ModuleKind.TERMO -> "termo"
                    ModuleKind.UNKNOWN -> ""
                },
                module.board,
                module.net.host,
                form.apPassword,
                form.user,
                form.password,
                module.net.ip,
                module.net.port,
            )
        )
        reloadProjects()
        refreshPassportView()
    }

    // ---------------------------------------------------------------------
    // Watching, unlock feedback
    // ---------------------------------------------------------------------

    private fun onSnapshot(frame: JsonObject) {
        markFrame()
        if (_state.value.stage != Stage.CARD) {
            return
        }

        val state = runCatching { AllParser.parse(frame.toString()) }.getOrNull() ?: return
        noticeUnlock(_state.value.module?.lock, state.lock)
        _state.value = _state.value.copy(module = state)
    }

    /** Haptic feedback when the lock opens within 10 s of an open request. */
    private fun noticeUnlock(was: Boolean?, now: Boolean) {
        if (was == false && now && System.currentTimeMillis() - openRequestedAt in 0..10_000) {
            openRequestedAt = 0
            Haptics.unlocked(app)
        }
    }

    private fun markFrame() {
        lastFrameAt = System.currentTimeMillis()
        if (!_state.value.linkAlive) {
            _state.value = _state.value.copy(linkAlive = true)
        }
    }

    private fun onDelta(frame: JsonObject) {
        markFrame()
        if (_state.value.stage != Stage.CARD) {
            return
        }
        val module = _state.value.module ?: return
        val state = AllParser.patch(module, frame)
        noticeUnlock(module.lock, state.lock)
        _state.value = _state.value.copy(module = state)
    }

    /** Requests the state every 5 s; 12 s without a frame marks the link as dead. */
    private fun startWatching() {
        watchJob?.cancel()
        lastFrameAt = System.currentTimeMillis()
        watchJob = viewModelScope.launch {
            while (true) {
                socket?.requestState()
                delay(5_000)
                val stale = System.currentTimeMillis() - lastFrameAt > 12_000
                if (_state.value.linkAlive == stale) {
                    _state.value = _state.value.copy(linkAlive = !stale)
                }
            }
        }
    }

    /** Sends `opdoor`. A reply of `1` means the door opened; an `error` of
     *  `blocked` means the door is under lockdown. */
    fun openDoor() {
        val ws = socket ?: return
        openRequestedAt = System.currentTimeMillis()
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, message = null)
            ws.send("opdoor").fold(
                onSuccess = { reply ->
                    val opened = reply["opdoor"].toString().trim('"') == "1"
                    val blocked = reply["error"].toString().trim('"') == "blocked"
                    _state.value = _state.value.copy(
                        busy = false, message = when {
                            opened -> null
                            blocked -> "The door is under lockdown — it opens for nothing until the lockdown expires."
                            else -> "The module refused to open the door"
                        }
                    )
                },
                onFailure = {
                    _state.value = _state.value.copy(
                        busy = false,
                        message = "No acknowledgement — check the door before trying again."
                    )
                },
            )
        }
    }

    /** Sends `sirenOff` and waits for the `siren` reply. */
    fun silenceSiren() {
        val ws = socket ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, message = null)
            ws.send("sirenOff", "siren").fold(
                onSuccess = {
                    _state.value = _state.value.copy(busy = false, message = "Siren off")
                },
                onFailure = { error ->
                    _state.value = _state.value.copy(busy = false, message = error.message)
                },
            )
        }
    }

    // ---------------------------------------------------------------------
    // Log
    // ---------------------------------------------------------------------

    fun openLog() {
        val api = api ?: run {
            _state.value = _state.value.copy(
                message = "No connection to the module — reconnect and try again."
            )
            return
        }
        _state.value = _state.value.copy(stage = Stage.LOG, busy = true)
        viewModelScope.launch { loadLog(api) }
    }
}
