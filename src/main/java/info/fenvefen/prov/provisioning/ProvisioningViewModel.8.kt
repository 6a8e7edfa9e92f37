/*
 * Keeps the provisioning screen's UI state in a StateFlow and manages the link to one module: an
 * HTTP DeviceApi plus a CommandSocket whose snapshots and deltas update that state. To reconnect,
 * it either rejoins the module's access point through ApConnector or probes the remembered LAN
 * address and a host found by ModuleFinder. attach installs a new link and dropLink tears the
 * current one down, so a reconnect always drops first. The starter helpers report rejected
 * commands and finished runs through updateStarter.
 */
package info.fenvefen.prov.provisioning

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.wifi.ApConnector
import info.fenvefen.prov.wifi.FoundModule
import info.fenvefen.prov.wifi.ModuleFinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonPrimitive

class ProvisioningViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Passed to every DeviceApi and CommandSocket this class builds.
     */
    private var credentials: DeviceCredentials? = null
    private val connector = ApConnector(app)

    private val finder = ModuleFinder(app)

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Access point of the module the app is linked through, if any.
    private var currentAp: FoundModule? = null

    // Last LAN address at which the module answered; tried first on a reconnect.
    private var lanAddress: Pair<String, Int>? = null

    /**
     * api and socket are set together in attach and cleared together in dropLink.
     */
    private var api: DeviceApi? = null
    private var socket: CommandSocket? = null
    private var watchJob: Job? = null

    /** Whether a starter board answers over HTTP at [ip]:[port]. */
    private suspend fun answers(ip: String, port: Int): Boolean {
        // No network binding is given, so the probe uses the default route. A failed request or a
        // board that is not a starter yields false.
        val probe = DeviceApi("http://$ip:$port", credentials)
        return probe.getBoard().getOrNull()?.isStarter() == true
    }

    /** A starter run finished: go back to the card stage and show the run's outcome with the board's doc. */
    private fun starterDone(done: StarterDone) {
        _state.value = _state.value.copy(
            step = Stage.CARD,
            showBoot = false,
        )
        // Read after the stage reset; an absent board gives an empty doc.
        val doc = _state.value.starter.board?.doc.orEmpty()
        updateStarter {
            it.copy(
                view = StarterView.DONE,
                progress = null,
                done = done.copy(doc = doc),
            )
        }
    }

    /** Show a mid-run starter progress notice. */
    private fun starterProgress(text: String) =
        updateStarter { it.copy(progress = text) }

    /** Send one starter command; a rejection by the module is reported and yields false. */
    private suspend fun starterCommand(name: String, params: Map<String, String>): Boolean {
        // failStarter's own result is discarded and false is returned instead.
        val sock = socket ?: return failStarter("No connection to the module \u2014 reconnect and try again.", linkLost = true).let { false }
        // A send that yields no reply counts as accepted.
        val reply = sock.send(name) { it.putAll(params) }.getOrNull() ?: return true
        // A reply such as {"reboot":"0"} for command "reboot", or one whose "reply" is "error",
        // counts as a rejection.
        val rejected = (reply[name] as? JsonPrimitive)?.content == "0" || (reply["reply"] as? JsonPrimitive)?.content == "error"
        if (!rejected) return true
        // Prefers "text", then "error", then a fixed fallback.
        val reason = (reply["text"] as? JsonPrimitive)?.content ?: (reply["error"] as? JsonPrimitive)?.content ?: "no reason given"
        return failStarter("The module rejected \"$name\": $reason", linkLost = false).let { false }
    }

    /**
     * Reconnect to the module. When an access point was in use it is rejoined and the
     * module is probed there; otherwise the remembered LAN address and the module's host
     * name are tried. Retries every few seconds and gives up after 75 seconds.
     */
    private suspend fun starterReconnect(waitFirst: Boolean = true, host: String? = null): Boolean {
        val ap = currentAp
        // ap is captured before the link is dropped, and the access-point claim is released only
        // when one was in use.
        dropLink(releaseAp = ap != null)
        // Give the module time to settle before probing.
        if (waitFirst) delay(4000)

        // Only checked between rounds. An AP round can take up to 20 s to connect, plus four
        // probes 1.5 s apart and the 3 s pause, so the last round may run past 75 s.
        val deadline = System.currentTimeMillis() + 75_000
        while (System.currentTimeMillis() < deadline) {
            if (ap != null) {
                val password = _state.value.connectForm.apPassword
                when (val result = connector.connect(ap.ssid, ap.bssid, password, 20_000L)) {
                    is ApConnector.Result.Connected -> {
                        // The module may not be listening the instant the network comes up.
                        val attempts = 4
                        // Bound to the joined network so requests go over the module's access
                        // point.
                        val http = DeviceApi(DeviceApi.apUrl(), credentials, result.network)
                        repeat(attempts) {
                            val report = http.getAll().getOrNull()
                            if (report != null) {
                                attach(
                                    http,
                                    CommandSocket(CommandSocket.apUrl(), credentials, result.network),
                                    report,
                                )
                                return true
                            }
                            delay(1500)
                        }
                    }
                    else -> {}
                }
            } else {
                // No access point: try the remembered LAN address and the module's host name.
                val target = host ?: _state.value.module?.net?.host.orEmpty()

                // The remembered address comes first, then a 4 s lookup by host name. Both may
                // name the same address, which is then probed twice.
                val candidates = buildList {
                    lanAddress?.let(::add)
                    if (target.isNotEmpty())
                        finder.find(target, 4_000L)
                            ?.let { add(it.ip to it.port) }
                }
                for ((ip, port) in candidates) {
                    val http = DeviceApi("http://$ip:$port", credentials)
                    val report = http.getAll().getOrNull() ?: continue
                    // Remembered so the next reconnect tries it first.
                    lanAddress = ip to port
                    attach(http, CommandSocket("ws://$ip:$port/ws", credentials), report)
                    return true
                }
            }
            delay(3000)
        }
        return false
    }

    private fun attach(http: DeviceApi, ws: CommandSocket, report: ModuleState) {
        api = http
        // Handlers are set before connect, so the state requested next reaches applySnapshot.
        ws.onSnapshot = ::applySnapshot
        ws.onDelta = ::applyDelta
        ws.connect()
        ws.requestState()
        socket = ws
        startWatching()
        // The HTTP report is shown at once, before any socket snapshot arrives.
        _state.value = _state.value.copy(module = report)
    }

    /** Tear down the current link. Release the access-point claim too when [releaseAp] is set. */
    private fun dropLink(releaseAp: Boolean) {
        watchJob?.cancel()
        watchJob = null
        socket?.close()
        socket = null
        api = null
        if (releaseAp) connector.release()
        // Only the connected flag changes; the last module report stays visible.
        _state.value = _state.value.copy(connected = false)
    }

}
