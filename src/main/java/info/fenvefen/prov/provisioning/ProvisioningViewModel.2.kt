/*
 * Drives the provisioning screens by keeping the whole screen state in one MutableStateFlow and
 * replacing it with a copy on every change, so each method reads _state.value and writes back a
 * new value. Saved passports are filtered by the open project and feed the connect flow, which
 * either fills a form for the user or connects at once when a passport holds every credential.
 * Network connections go through openAt, which probes one address, then builds a DeviceApi and a
 * CommandSocket and moves to the card; failLan undoes this when no address answers. Passports can
 * also be packed with a one-time code to move them between phones.
 */
package info.fenvefen.prov.provisioning

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.security.Transfer
import info.fenvefen.prov.wifi.FoundModule
import info.fenvefen.prov.wifi.ModuleFinder
import info.fenvefen.prov.wifi.ModuleScanner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProvisioningViewModel(application: Application) : AndroidViewModel(application) {
    private val app: Application = application
    private val scanner = ModuleScanner(application)
    private val finder = ModuleFinder(application)

    /** Lower-case BSSIDs that are not connected automatically with their saved credentials. */
    private val autoFailed = mutableSetOf<String>()

    /**
     * Single holder of screen state; methods replace it whole with copy() rather than changing
     * fields in place.
     */
    private val _state = MutableStateFlow(UiState())

    /**
     * Objects for the module currently open over the network: api and socket are set by openAt and
     * cleared by failLan, and credentials must be set before openAt is called.
     */
    private var api: DeviceApi? = null
    private var socket: CommandSocket? = null
    private var credentials: DeviceCredentials? = null
    private var currentAp: FoundModule? = null
    private var currentBssid: String? = null
    private var currentSsid: String? = null
    /**
     * The ip and port that last answered in openAt.
     */
    private var lanAddress: Pair<String, Int>? = null

    // ---------------------------------------------------------------------
    // Passports
    // ---------------------------------------------------------------------

    /**
     * Shows the passports of the open project together with those that belong
     * to no project, and marks the project's own modules by BSSID.
     */
    private fun refreshPassportView() {
        // With no project open every passport stays visible, mine is empty and projectBssids is
        // the empty set. For example, with project p open and passports filed under p, under q and
        // under no project, the list shows the p and unfiled ones and marks only the p one.
        var visible = Passports.load(app)
        val projectId = _state.value.project?.id
        val mine = if (projectId == null) emptyList() else visible.filter { it.projectId == projectId }
        if (projectId != null) {
            visible = visible.filter { it.projectId == projectId || it.projectId.isEmpty() }
        }
        _state.value = _state.value.copy(
            passports = visible,
            projectPassports = mine,
            projectBssids = mine.map { it.bssid.lowercase() }.toSet(),
        )
    }

    /**
     * Does nothing without a project. With no module open and no connection under way, it goes to
     * search, or to the permission screen when scanning is not allowed; in every other case it
     * hands over to disconnect().
     */
    fun openSite() {
        if (_state.value.project == null) return
        if (_state.value.module == null && _state.value.stage != Stage.CONNECTING) {
            _state.value = _state.value.copy(
                stage = if (scanner.hasScanPermission()) Stage.SEARCH else Stage.PERMISSION,
                message = null,
            )
            return
        }
        disconnect()
    }

    /** Packs one passport for another phone; returns the packed text and its code. */
    fun exportPassport(bssid: String): Pair<String, String>? {
        val passport = Passports.find(app, bssid) ?: return null
        // A fresh code for each export; the receiving phone needs both the packed text and this
        // code to unpack it.
        val code = Transfer.newCode()
        return Transfer.pack(listOf(passport), code) to code
    }

    /** Unpacks passports from another phone and files them under the open project. */
    fun importPassport(blob: String, code: String): Boolean {
        // A null result from unpack and an empty list both report failure before any passport is
        // saved.
        val entries = Transfer.unpack(blob, code) ?: return false
        if (entries.isEmpty()) return false
        // Received records are filed under the open project, or under the empty project id when
        // none is open, whatever project they carried before.
        val projectId = _state.value.project?.id ?: ""
        for (entry in entries) {
            Passports.save(app, entry.copy(projectId = projectId))
        }
        // Reload first, then refresh, so the lists include the records just saved.
        reloadProjects()
        refreshPassportView()
        _state.value = _state.value.copy(message = "Received ${entries.size} record(s)")
        return true
    }

    fun forgetPassport(bssid: String) {
        // Same reload-then-refresh order as importPassport, after the record is removed.
        Passports.forget(app, bssid)
        reloadProjects()
        refreshPassportView()
    }

    // ---------------------------------------------------------------------
    // Connect
    // ---------------------------------------------------------------------

    /**
     * Fills the connect form from the project and the module's passport. A
     * passport with every credential connects straight away, unless that has
     * already failed for this module; otherwise the form is shown.
     */
    fun openConnect(module: FoundModule) {
        val passport = Passports.find(app, module.bssid)
        val project = _state.value.project
        // Project user and password come first, falling back to the ConnectForm defaults when the
        // project has none or they are blank.
        var form = ConnectForm(
            user = project?.user?.takeIf { it.isNotBlank() } ?: ConnectForm().user,
            password = project?.password?.takeIf { it.isNotBlank() } ?: ConnectForm().password,
        )
        if (passport != null) {
            // Each non-empty passport field overrides the value chosen above; the positional order
            // is apPassword, user, password.
            form = ConnectForm(
                passport.apPassword.ifEmpty { form.apPassword },
                passport.user.ifEmpty { form.user },
                passport.password.ifEmpty { form.password },
            )
        }
        val complete = passport != null &&
            passport.apPassword.isNotEmpty() &&
            passport.user.isNotEmpty() &&
            passport.password.isNotEmpty()
        // Lower-cased to match the keys of autoFailed.
        val failedBefore = autoFailed.contains(module.bssid.lowercase())
        if (complete && !failedBefore) {
            beginConnect(module, form)
            return
        }
        // An incomplete passport, or one that has already failed, opens the dialog with the form
        // instead of connecting.
        _state.value = _state.value.copy(pendingConnect = module, connectForm = form, message = null)
    }

    /** Connect to the module waiting in the connect dialog, with the form as filled in. */
    fun connect() {
        // Does nothing when no dialog is pending.
        val module = _state.value.pendingConnect ?: return
        beginConnect(module, _state.value.connectForm)
    }

    /** Connect over the network instead of the access point. Same screen. */
    fun connectLan(bssid: String) {
        // Without a saved passport there is nothing to connect with, so the call returns without
        // changing state.
        val passport = Passports.find(app, bssid) ?: return

        // Try the saved address first, then look the module up by name.
        credentials = DeviceCredentials(passport.user, passport.password)
        currentBssid = passport.bssid
        currentSsid = passport.ssid
        // This path does not use the module's access point, so currentAp is cleared.
        currentAp = null
        resetStarter()
        viewModelScope.launch {
            _state.value = _state.value.copy(
                stage = Stage.CONNECTING,
                title = passport.host.ifEmpty { passport.ssid },
                connecting = true,
                message = null,
            )

            val fromPassport = passport.ip
                .takeIf { it.isNotEmpty() && it != "0.0.0.0" }

            // On success openAt has already switched to the card, so the coroutine just ends.
            if (fromPassport != null && openAt(fromPassport, passport.port)) return@launch

            // The address failed — or we never had one. Find the module on the
            // network by name, and remember what we learned.
            if (passport.host.isEmpty()) {
                failLan(
                    "No way in over the network: this module has no address or name saved yet. " +
                        "Power it up and connect through its access point once.",
                )
                return@launch
            }

            _state.value = _state.value.copy(title = "${passport.host} — looking it up on the network")
            // Looks the module up on the network by its host name; null means nothing answered for
            // that name.
            val found = finder.find(passport.host)
            if (found == null) {
                failLan(
                    "The module did not answer at ${fromPassport ?: "any saved address"} and did " +
                        "not respond to ${passport.host}.local. It may be off, on another network, " +
                        "or running firmware older than 24.08.2026.",
                )
                return@launch
            }

            if (!openAt(found.ip, found.port)) {
                failLan("Found ${passport.host} at ${found.ip}, but it did not answer.")
                return@launch
            }

            // Keep what we learned.
            Passports.save(app, passport.copy(ip = found.ip, port = found.port))
            // The passport was saved with the address found above so the next connectLan tries it
            // directly; the view is then refreshed to show it.
            refreshPassportView()
        }
    }

    /**
     * Opens the card at [ip]:[port] with the current credentials. Returns false
     * when the module does not give its state, leaving nothing opened.
     */
    private suspend fun openAt(ip: String, port: Int): Boolean {
        val api = DeviceApi("http://$ip:$port", credentials)
        // getAll serves as the probe: a failure or null result returns false before any field is
        // set or socket opened.
        val snapshot = api.getAll().getOrNull() ?: return false

        this.api = api
        // The socket is built only after the probe succeeds. A snapshot replaces the module state,
        // while a delta is merged only when a module state already exists and is dropped
        // otherwise.
        socket = CommandSocket("ws://$ip:$port/ws", credentials).apply {
            onSnapshot = { state ->
                _state.value = _state.value.copy(module = state)
            }
            onDelta = { delta ->
                _state.value.module?.let { current ->
                    _state.value = _state.value.copy(module = current.merge(delta))
                }
            }
            connect()
            requestState()
        }
        startWatching()

        rememberPassport(snapshot)
        lanAddress = ip to port

        // The probe's snapshot fills the card at once, without waiting for the socket's first
        // report.
        _state.value = _state.value.copy(
            stage = Stage.CARD,
            module = snapshot,
            connecting = false,
            message = null,
        )

        noticeStarter(snapshot)
        return true
    }

    /**
     * Drops the API and closes any socket, then returns to search when a project is open or to the
     * passport list otherwise, showing the message.
     */
    private fun failLan(message: String) {
        api = null
        socket?.close()
        socket = null
        _state.value = _state.value.copy(
            stage = if (_state.value.project != null) Stage.SEARCH else Stage.PASSPORTS,
            connecting = false,
            message = message,
        )
    }

    fun updateConnectForm(form: ConnectForm) {
        _state.value = _state.value.copy(connectForm = form)
    }

    /** Close the connect dialog without connecting. */
    fun cancelConnect() {
        _state.value = _state.value.copy(pendingConnect = null)
    }

}
