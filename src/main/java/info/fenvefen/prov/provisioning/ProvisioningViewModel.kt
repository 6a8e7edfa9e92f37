/*
 * Keeps all of the activity's UI in one StateFlow of UiState, and every action replaces that value
 * with a copy in which only some fields change. Construction hooks the access-point loss callback,
 * loads sites and account counts, shows the cached promo catalogue and settles the stage against
 * scan permission, which can start the scan collector. Opening a site chooses the search or
 * permission stage, calls refreshPassportView, probes known addresses and starts scanning. Site
 * edits go through a ProjectForm that saveProject validates. Job fields let later calls cancel or
 * skip earlier work, and the session fields are cleared together when the link drops.
 */
package info.fenvefen.prov.provisioning

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.fenvefen.prov.Haptics
import info.fenvefen.prov.device.AllParser
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.device.ModuleKind
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.promo.Catalog
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.security.Projects
import info.fenvefen.prov.security.Transfer
import info.fenvefen.prov.starter.Firmware
import info.fenvefen.prov.starter.GlazeKind
import info.fenvefen.prov.starter.StarterPrefs
import info.fenvefen.prov.starter.glazeKind
import info.fenvefen.prov.wifi.ApConnector
import info.fenvefen.prov.wifi.FoundModule
import info.fenvefen.prov.wifi.ModuleFinder
import info.fenvefen.prov.wifi.ModuleScanner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * One source of truth for the activity's UI.
 */
class ProvisioningViewModel(internal val app: Application) : AndroidViewModel(app) {

    /**
     * Answers the permission and Wi-Fi-enabled checks and supplies the flow that the scan
     * collector reads.
     */
    private val scanner = ModuleScanner(app)
    private val connector = ApConnector(app)
    private val finder = ModuleFinder(app)

    /**
     * Each update reads the current value and writes back a copy, so fields that are not named
     * keep their values.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Lower-case BSSIDs that are not connected automatically with their saved credentials. */
    private val autoFailed = mutableSetOf<String>()

    /**
     * Both of these are read and cleared by onApLost, so a planned-restart note is shown for one
     * loss only; disconnect clears them too.
     * expectRestart and restartNote are set just before an upload and cleared again only if that
     * upload fails.
     */
    // Active board session. `expectRestart` marks that the board is about to restart
    // (reboot or reconfiguration), so the next dropped connection is expected.
    private var expectRestart = false
    private var restartNote: String? = null
    private var watchJob: Job? = null

    /** Set while the starter procedure runs; losing the access point is not treated as a session loss then. */
    private var starterBusy = false

    private var openRequestedAt: Long = 0
    /**
     * Kept so that a new probe can cancel the one still running, before that stale result replaces
     * the newer reachable set.
     */
    private var probeJob: Job? = null

    // identity of the access point being joined and the login used on it
    private var currentSsid: String = ""
    private var currentBssid: String? = null
    // Access point of the module the app is linked through, if any.
    private var currentAp: FoundModule? = null
    /**
     * Null whenever no module is connected; disconnect clears it together with api.
     */
    private var socket: CommandSocket? = null
    /**
     * The ip and port that last answered in openAt.
     */
    // Last LAN address at which the module answered; tried first on a reconnect.
    private var lanAddress: Pair<String, Int>? = null
    /**
     * Objects for the module currently open over the network: api and socket are set by openAt and
     * cleared by failLan, and credentials must be set before openAt is called.
     * api and socket are set together in attach and cleared together in dropLink.
     * A null client means no module connection, and starterFirmwareUpload then stops with an error
     * before launching anything.
     */
    private var api: DeviceApi? = null
    private var connectJob: Job? = null
    /**
     * Credentials for the current module.
     * Passed to every DeviceApi and CommandSocket this class builds.
     */
    private var credentials = DeviceCredentials()
    /**
     * Tracks the running apply so that only one can run at a time.
     */
    private var starterJob: Job? = null
    // time of the last frame received from the module
    private var lastFrameAt: Long = 0
    /**
     * Non-null once scanning has started, and startScanning returns early while it is set, so only
     * one collector runs.
     */
    private var scanJob: Job? = null

    /**
     * The loss callback is set first. refreshStage runs last because it may start scanning once
     * the data is in place.
     */
    init {
        connector.onNetworkLost = { onApLost() }
        reloadProjects()
        showPromo()
        refreshStage()
    }

    // region welcome

    private fun reloadProjects() {
        val accounts = Passports.load(app)
        // moduleCounts maps each project id to its number of entries, so entries for a, a and b give
        // {a=2, b=1}.
        _state.value = _state.value.copy(
            projects = Projects.load(app),
            moduleCounts = ProjectGrouping(accounts).eachCount(),
        )
    }

    private fun showPromo() {
        // Showing the catalogue while the news screen is open counts as having seen it.
        if (_state.value.stage == Stage.NEWS) Catalog.markSeen(app)
        // promoUnseen is true only when the news screen is not open and the catalogue reports unseen
        // items.
        _state.value = _state.value.copy(
            promo = Catalog.cached(app).items,
            promoUnseen = _state.value.stage != Stage.NEWS && Catalog.unseen(app),
        )
    }

    /** Refreshes the promo catalogue and shows it again when the refresh reports a change. */
    fun refreshPromo(interval: Long = Catalog.FETCH_INTERVAL_MS) {
        // Runs in viewModelScope, so it ends with the view model. The promos are shown again only
        // when Catalog.refresh returns true.
        viewModelScope.launch {
            if (Catalog.refresh(app, interval)) showPromo()
        }
    }

    // endregion

    // region sites

    fun openProjects() {
        // Leaving an open module or card drops the link to it.
        if (_state.value.module != null || _state.value.stage == Stage.CARD) disconnect()
        // The reload comes first so that the list shows current account counts. The module,
        // project and message are cleared.
        reloadProjects()
        _state.value = _state.value.copy(stage = Stage.PROJECTS, module = null, project = null, message = null)
    }

    fun openProject(id: String) {
        // An unknown id returns and leaves the state unchanged.
        val project = Projects.find(app, id) ?: return
        _state.value = _state.value.copy(
            project = project,
            stage = if (scanner.hasScanPermission()) Stage.SEARCH else Stage.PERMISSION,
            message = null,
        )
        refreshPassportView()
        // probeSite reads siteModules from the state at the moment it is called.
        probeSite()
        if (scanner.hasScanPermission()) startScanning()
    }

    /**
     * Checks which of the site's modules with a known address are reachable.
     */
    fun probeSite() {
        // Only modules with a non-empty ip are probed.
        val targets = _state.value.siteModules.filter { it.ip.isNotEmpty() }
        // The cancel comes before both branches, so an empty site also stops a probe in flight
        // from writing its result later.
        probeJob?.cancel()
        if (targets.isEmpty()) {
            _state.value = _state.value.copy(onlineBssids = emptySet(), probing = false)
            return
        }
        probeJob = viewModelScope.launch {
            _state.value = _state.value.copy(probing = true)
            // Starts one async check per target, all in parallel. Null results are dropped, so
            // three targets with two answering leave two entries.
            val found = targets.map { async { probeBssidIfAlive(it) } }
                .awaitAll().filterNotNull().toSet()
            // Skipped if the job is cancelled. Whichever call replaced it sets probing again.
            _state.value = _state.value.copy(onlineBssids = found, probing = false)
        }
    }

    fun addModuleToSite(bssid: String, ssid: String) {
        val project = _state.value.project ?: return
        // Binds the bssid and ssid to the open project. With no project open, nothing is saved.
        Passports.save(app, Passports.Entry(bssid, ssid, project.id))
        reloadProjects()
        refreshPassportView()
        _state.value = _state.value.copy(message = "Added to ${project.title}")
    }

    fun removeModuleFromSite(bssid: String) {
        // The mapping is detached, the password is kept.
        Passports.setProject(app, bssid, "")
        reloadProjects()
        refreshPassportView()
        probeSite()
        _state.value =
            _state.value.copy(message = "Removed from the site. The password is kept \u2014 see Records.")
    }

    fun newProject() {
        // An empty form id is what makes saveProject treat the project as new.
        _state.value = _state.value.copy(stage = Stage.PROJECT_EDIT, projectForm = ProjectForm())
    }

    fun editProject(id: String) {
        val p = Projects.find(app, id) ?: return
        _state.value = _state.value.copy(
            stage = Stage.PROJECT_EDIT,
            projectForm = ProjectForm(p.id, p.title, p.address, p.wifiSsid, p.wifiPassword,
                p.serverHost, p.serverPort.toString(), p.user, p.password, p.note),
        )
    }

    fun updateProjectForm(form: ProjectForm) {
        _state.value = _state.value.copy(projectForm = form)
    }

    fun saveProject() {
        val form = _state.value.projectForm
        // A non-null result is shown as the message and nothing is saved.
        val error = form.validate()
        if (error != null) {
            _state.value = _state.value.copy(message = error)
            return
        }
        val wasNew = form.id.isEmpty()
        // A new id is created only for a new project. An edited project keeps its id.
        val id = form.id.ifEmpty { Projects.newId() }
        Projects.save(app, Projects.Project(
            id = id,
            title = form.title.trim(),
            address = form.address.trim(),
            wifiSsid = form.wifiSsid,
            wifiPassword = form.wifiPassword,
            serverHost = form.serverHost.trim(),
            serverPort = form.serverPort.toIntOrNull() ?: 80,
            user = form.user,
            password = form.password,
            note = form.note,
        ))
        reloadProjects()
        // A new project opens straight into its search screen, and an edited one returns to the
        // list.
        if (wasNew) openProject(id) else openProjects()
    }

    fun deleteProject(id: String) {
        Projects.remove(app, id)
        openProjects()
    }

    // endregion

    // region news

    fun openNews() {
        Catalog.markSeen(app)
        _state.value = _state.value.copy(stage = Stage.NEWS, promoUnseen = false)
        // Passes a much shorter interval than the default, so opening news refreshes more eagerly.
        refreshPromo(Catalog.NEWS_INTERVAL_MS)
    }

    // endregion

    // region recovery after a dropped command channel

    /** Drops the provisioning session when the link to the module's access point is broken. */
    private fun onApLost() {
        // Ignored while the starter procedure runs.
        if (starterBusy) return
        // The watcher is stopped before the socket closes. The socket is then dropped together
        // with api, so no command path is left.
        watchJob?.cancel()
        watchJob = null
        _state.value = _state.value.copy(linkAlive = false)
        socket?.close()
        socket = null
        api = null
        // A restart announced by a save is reported with its own note.
        val planned = expectRestart
        expectRestart = false
        val note = restartNote
        restartNote = null
        // The starter site is kept; the rest of the starter state is reset.
        _state.value =
            _state.value.copy(
                stage = Stage.SEARCH,
                module = null,
                starter = StarterUi(site = _state.value.starter.site),
                busy = false,
                message =
                    if (planned) note ?: "Settings saved, the module is restarting. Its access point will reappear within 20\u201330 seconds if the link does not come up."
                    else "Lost the connection to the module's access point. Connect again.",
            )
    }

    // endregion

    // region permissions and scanning

    fun refreshStage() {
        // Only the SEARCH and PERMISSION stages are adjusted. On PROJECTS, for example, a revoked
        // permission leaves the stage as it is.
        val allowed = scanner.hasScanPermission()
        var stage = _state.value.stage
        if ((stage == Stage.SEARCH || stage == Stage.PERMISSION) && !allowed) {
            stage = Stage.PERMISSION
        } else if (allowed && stage == Stage.PERMISSION) {
            stage = Stage.SEARCH
        }
        _state.value = _state.value.copy(
            stage = stage,
            wifiEnabled = scanner.isWifiEnabled(),
        )
        // Called on every refresh while permission holds. The scanJob guard keeps this to a single
        // collector.
        if (allowed) startScanning()
    }

    /**
     * Passes the scanner's list straight through for the activity's permission request.
     */
    fun permissionsRequired(): Array<String> = scanner.requiredPermissions()

    fun onPermissionResult(granted: Boolean) {
        if (granted) {
            // A grant moves to SEARCH whatever the previous stage was.
            _state.value = _state.value.copy(stage = Stage.SEARCH, message = null)
            startScanning()
        } else {
            _state.value = _state.value.copy(
                stage = Stage.PERMISSION,
                message = "Without scanning access the module list will always be empty.",
            )
        }
    }

    private fun startScanning() {
        if (scanJob != null) return
        scanJob =
            viewModelScope.launch {
                // Every emission overwrites modules. Collection lasts until
                // viewModelScope is cancelled.
                scanner.observe().collect(ScanResultCollector(this@ProvisioningViewModel))
            }
    }

    // endregion

    // region passports

    fun openPassports() {
        // The refresh runs before the stage switch, so the screen opens on current data.
        refreshPassportView()
        _state.value = _state.value.copy(stage = Stage.PASSPORTS)
    }

    // endregion

    /*
     * Drives the provisioning screens by keeping the whole screen state in one MutableStateFlow and
     * replacing it with a copy on every change, so each method reads _state.value and writes back a
     * new value. Saved passports are filtered by the open project and feed the connect flow, which
     * either fills a form for the user or connects at once when a passport holds every credential.
     * Network connections go through openAt, which probes one address, then builds a DeviceApi and a
     * CommandSocket and moves to the card; failLan undoes this when no address answers. Passports can
     * also be packed with a one-time code to move them between phones.
     */

    // ---------------------------------------------------------------------
    // Passports
    // ---------------------------------------------------------------------

    /**
     * Shows the passports of the open project together with those that belong
     * to no project, and marks the project's own modules by BSSID.
     */
    private fun refreshPassportView() {
        // With no project open every passport stays visible, mine is empty and knownHere is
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
            siteModules = mine,
            knownHere = mine.map { it.bssid.lowercase() }.toSet(),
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
        // A link still open, such as a card left for Records, is dropped first.
        disconnect()

        // Try the saved address first, then look the module up by name.
        credentials = DeviceCredentials(passport.user, passport.password)
        currentBssid = passport.bssid
        currentSsid = passport.ssid
        // This path does not use the module's access point, so currentAp is cleared.
        currentAp = null
        resetStarter()
        connectJob = viewModelScope.launch {
            _state.value = _state.value.copy(
                stage = Stage.CONNECTING,
                connectingTo = passport.host.ifEmpty { passport.ssid },
                // rememberPassport saves the login from the form, so it holds the record's own.
                connectForm = ConnectForm(passport.apPassword, passport.user, passport.password),
                busy = true,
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

            _state.value = _state.value.copy(connectingTo = "${passport.host} — looking it up on the network")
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
            onSnapshot = OpenAtSnapshotHandler(this@ProvisioningViewModel)
            onDelta = OpenAtDeltaHandler(this@ProvisioningViewModel)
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
            busy = false,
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
            busy = false,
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

    private fun beginConnect(module: FoundModule, form: ConnectForm) {
        credentials = DeviceCredentials(user = form.user, password = form.password)
        currentBssid = module.bssid
        currentSsid = module.ssid
        currentAp = module
        resetStarter()
        connectJob = viewModelScope.launch {
            _state.value = _state.value.copy(
                stage = Stage.CONNECTING,
                connectingTo = module.ssid,
                connectForm = form,
                pendingConnect = null,
                busy = true,
                message = null,
            )
            when (val result = connector.connect(module.ssid, module.bssid, form.apPassword)) {
                is ApConnector.Result.Failed -> {
                    autoFailed.add(module.bssid.lowercase())
                    _state.value = _state.value.copy(
                        stage = Stage.SEARCH,
                        connectingTo = null,
                        busy = false,
                        message = result.reason,
                    )
                }

                is ApConnector.Result.Connected -> {
                    val network = result.network
                    api = DeviceApi(DeviceApi.apUrl(), credentials, network)
                    socket = CommandSocket(CommandSocket.apUrl(), credentials, network).apply {
                        onSnapshot = BeginConnectSnapshotHandler(this@ProvisioningViewModel)
                        onDelta = BeginConnectDeltaHandler(this@ProvisioningViewModel)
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

    internal fun onSnapshot(frame: JsonObject) {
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

    internal fun onDelta(frame: JsonObject) {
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
        viewModelScope.launch { OpenLogTask(api, this@ProvisioningViewModel).execute() }
    }

    fun loadState() {
        val conn = api ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            conn.getAll()
                // A link dropped meanwhile, by Cancel or by another connect, takes no answer.
                .also { if (api !== conn) return@launch }
                .onSuccess {
                    rememberPassport(it)
                    _state.value = _state.value.copy(busy = false, module = it, stage = Stage.CARD, message = null)
                    noticeStarter(it)
                }
                .onFailure { e ->
                    currentBssid?.let { autoFailed.add(it.lowercase()) }
                    _state.value = _state.value.copy(
                        busy = false,
                        stage = Stage.SEARCH,
                        message = "The module did not respond: ${e.message}"
                    )
                }
        }
    }

    fun openNetwork() {
        val module = _state.value.module ?: return
        val project = _state.value.project
        val ssid = module.net.ssid.ifEmpty { project?.wifiSsid ?: "" }
        _state.value = _state.value.copy(
            stage = Stage.NETWORK,
            networkForm = NetworkForm(
                netmode = module.net.netmode,
                ssid = ssid,
                // The project's password is prefilled only when the SSID was taken from the project.
                password = if (module.net.ssid.isEmpty() && ssid.isNotEmpty()) project?.wifiPassword ?: "" else "",
                staticAddress = module.net.staticAddress,
                ip = module.net.ip.takeIf { it != "0.0.0.0" } ?: "",
                gw = module.net.gateway.takeIf { it != "0.0.0.0" } ?: "",
                sn = module.net.subnet.takeIf { it != "0.0.0.0" } ?: "",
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
                userConfirm = project?.user ?: "",
                passwordConfirm = project?.password ?: "",
                host = module.net.host
            )
        )
    }

    fun openPins() {
        val module = _state.value.module
        val pinMap = module?.pins
        if (pinMap == null) {
            _state.value = _state.value.copy(
                message = "This firmware does not report its pin map — update the module first."
            )
            return
        }
        _state.value = _state.value.copy(
            stage = Stage.PINS,
            pinForm = PinForm(
                outputs = pinMap.outputs.map { output ->
                    OutputRow(
                        index = output.index,
                        label = output.label,
                        pin = output.pin.toString(),
                        activeHigh = output.activeHigh,
                        bootHigh = output.bootHigh
                    )
                },
                inputs = pinMap.inputs.map { input ->
                    InputRow(
                        index = input.index,
                        label = input.label,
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
            OpenDelaysTask(conn, this@ProvisioningViewModel).execute()
        }
    }

    fun updateDelaysForm(form: DelaysForm) {
        _state.value = _state.value.copy(delaysForm = form)
    }

    fun applyDelays() {
        val form = _state.value.delaysForm
        form.validate()?.let { msg ->
            _state.value = _state.value.copy(message = msg)
            return
        }
        val socket = socket
        if (socket == null) {
            _state.value = _state.value.copy(
                message = "No connection to the module — reconnect and try again."
            )
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, message = null)
            // A rejection keeps the delays screen open with the form as typed.
            socket.send("delays") { putAll(form.toFields()) }
                .onSuccess { fields ->
                    val saved = fields["delays"].toString().trim() == "1"
                    _state.value = _state.value.copy(
                        busy = false,
                        stage = if (saved) Stage.CARD else Stage.DELAYS,
                        message = if (saved) "Timing saved" else "The module rejected the values: $fields"
                    )
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        busy = false,
                        message = "No acknowledgement received — reopen the screen and check."
                    )
                }
        }
    }

    fun updatePinForm(form: PinForm) { _state.value = _state.value.copy(pinForm = form) }

    fun applyPins() {
        val form = _state.value.pinForm
        form.validate()?.let { msg ->
            _state.value = _state.value.copy(message = msg)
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
            _state.value = _state.value.copy(busy = true, message = null)
            // The module restarts after taking a new pin map; the flag marks that drop as expected.
            expectRestart = true
            socket.sendObject("pinupd", payload)
                .onSuccess { fields ->
                    if (fields.containsKey("error")) {
                        expectRestart = false
                        _state.value = _state.value.copy(
                            busy = false,
                            message = "The module rejected the pin map: ${fields["error"].toString().trim()}"
                        )
                    } else {
                        _state.value = _state.value.copy(
                            busy = false,
                            stage = Stage.CARD,
                            message = "Pin map saved. The module is restarting."
                        )
                    }
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        busy = false,
                        message = "No acknowledgement received. The pin map may still have been applied — reconnect and check."
                    )
                }
        }
    }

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
        viewModelScope.launch { BlinkTask(sock, this@ProvisioningViewModel).execute() }
    }

    /*
     * Holds the connection to a device module and drives a starter board's setup wizard for the UI.
     * All UI data lives in one immutable UiState inside a MutableStateFlow; each change replaces it
     * with a copy. The wizard moves from the board card into SETUP, pre-filled by starterOpenSetup. It
     * then steps NETWORK, ACCOUNT, REVIEW through starterNext and starterBack, and ends in
     * starterApply, which runs in a single tracked job. The socket, api and jobs are nullable fields
     * that disconnect tears down in a fixed order. Actions that need the device return early once api
     * is null.
     */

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
        // A restart asked for on this link is no longer awaited.
        expectRestart = false
        restartNote = null
        _state.value = _state.value.copy(linkAlive = false)
        socket?.close()
        socket = null
        api = null
        connector.release()
        _state.value = _state.value.copy(
            stage = Stage.SEARCH,
            module = null,
            starter = StarterUi(site = _state.value.starter.site),
            busy = false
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

    internal fun updateStarter(change: (StarterUi) -> StarterUi) {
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
        viewModelScope.launch { NoticeStarterTask(api, this@ProvisioningViewModel).execute() }
    }

    fun starterRefresh() {
        val api = api ?: return
        viewModelScope.launch { refreshStarter(api, this@ProvisioningViewModel) }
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
                    net = network,
                    host = host,
                    originalHost = host,
                    user = user,
                    password = password,
                    passwordConfirm = password,
                    passwordRequired = passDefault,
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
        viewModelScope.launch { rescanStarter(api, this@ProvisioningViewModel) }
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
            _state.value = _state.value.copy(busy = true, message = null)
            try {
                runStarterApply(form)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Also passes whether api has been cleared, as it is after a disconnect.
                failStarter("Setup stopped: ${e.message}", api == null)
            } finally {
                starterBusy = false
                _state.value = _state.value.copy(busy = false)
                updateStarter { it.copy(progress = null) }
            }
        }
    }

    /*
     * Applies the starter form to a module and reports the outcome. runStarterApply sends only the
     * changes the form marks, in a fixed order: password, then rename, then network settings, and it
     * returns at the first command or reconnect that fails. After a password change, the credentials
     * field and the connect form in _state are updated together, so later commands and the saved
     * secrets use the new pair. starterFinish then either waits for the module to return on its own
     * access point, or drops the link and polls the phone's network for it. Both paths end in
     * starterDone.
     */

    // ── The starter's own apply sequence ─────────────────────────────────
    //
    //  Only what the form marks as changed is sent: a password change
    //  goes first and the updates after it use the NEW credentials, then
    //  a rename, then the network settings, after which the module is
    //  looked for again.

    private suspend fun runStarterApply(form: StarterForm) {
        // Kept so the old pair can be restored if the module does not return under the new one.
        val oldCredentials = credentials
        if (form.passwordChanged) {
            starterProgress("Setting the module password…")
            // A false result ends the whole apply, so no rename or network settings are sent after
            // a failed password command.
            if (!starterCommand("passupd", mapOf("user" to form.user, "pass" to form.password))) return
            // From now on the module speaks the NEW credentials.
            credentials = DeviceCredentials(form.user, form.password)
            _state.value = _state.value.copy(
                connectForm = _state.value.connectForm.copy(user = form.user, password = form.password)
            )
            // Saved before the reconnect, so the new password is kept even when the module never
            // comes back, as the second failure message relies on.
            savePassportSecrets(user = form.user, password = form.password)
            starterProgress("The module is restarting with the new password…")
            if (!starterReconnect()) {
                // If the old password still opens the module, the change
                // never took.
                credentials = oldCredentials
                // This retry passes waitFirst = false, unlike the first attempt. If it
                // succeeds, the module still opens with the old pair, so the change never took, the
                // link is reported as kept and the old pair goes back into Records and the form.
                if (starterReconnect(waitFirst = false)) {
                    savePassportSecrets(user = oldCredentials.user, password = oldCredentials.password)
                    _state.value = _state.value.copy(
                        connectForm = _state.value.connectForm.copy(
                            user = oldCredentials.user,
                            password = oldCredentials.password,
                        )
                    )
                    failStarter(
                        "The module did not take the new password — it still opens with the old one.",
                        linkLost = false
                    )
                } else {
                    // Neither password opens the module; the new one is
                    // kept in the records.
                    failStarter(
                        "The module did not come back after the password change. Its new password is " +
                            "saved in Records — connect to it again from the site list.",
                        linkLost = true
                    )
                }
                return
            }
        }
        if (form.hostChanged) {
            starterProgress("Renaming the module…")
            // The host is trimmed both here and for the expected name on reconnect, so " lab " and
            // "lab" behave the same.
            if (!starterCommand("hostupd", mapOf("host" to form.host.trim()))) return
            starterProgress("The module is restarting with its new name…")
            if (!starterReconnect(host = form.host.trim())) {
                failStarter(
                    "The module did not come back after renaming. " +
                        "Connect to it again from the site list.",
                    linkLost = true
                )
                return
            }
        }
        starterProgress("Sending the network settings…")
        if (!starterCommand("network", form.networkFields())) return
        // The access point password is copied into the form and saved only when it shares the
        // module password and that password is non-empty; an empty one leaves the stored value
        // alone.
        if (form.apSame && form.password.isNotEmpty()) {
            _state.value = _state.value.copy(
                connectForm = _state.value.connectForm.copy(apPassword = form.password)
            )
            savePassportSecrets(apPassword = form.password)
        }
        starterFinish(form)
    }

    /**
     * Waits for the module after the network settings were sent and
     * reports where it ended up. A found address counts only once the
     * module answers there.
     */
    private suspend fun starterFinish(form: StarterForm) {
        val host = form.host.trim()
        // An empty or non-numeric port such as "x" falls back to 80.
        val port = form.net.port.toIntOrNull() ?: 80
        // The board comes from the starter state first, then from the connected module, else it is
        // empty.
        val board = _state.value.starter.board?.board ?: _state.value.module?.board ?: ""
        // Only code 2 takes the access point branch below, so an unknown code such as 5 is
        // labelled access point only yet still goes through the network search.
        val networkLine = when (form.net.netmode) {
            0 -> "Wi-Fi"
            1 -> "Ethernet"
            3 -> "Ethernet + Wi-Fi"
            else -> "Access point only"
        }
        if (form.net.netmode == 2) {
            // Access point: the module comes back to its own network.
            starterProgress("The module is restarting…")
            // The address is reported only when the reconnect succeeds; otherwise a note takes its
            // place.
            val back = starterReconnect()
            starterDone(StarterDone(
                board = board,
                name = host,
                ip = if (back) DeviceApi.apAddress().substringBefore(':') else null,
                port = port,
                mode = networkLine,
                note = if (back) null else
                    "The module did not come back yet. Connect again from the site list."
            ))
            return
        }
        // The module joins its new network: the phone has to find it —
        // by name first, then by the static IP it was given.
        dropLink(releaseAp = true)
        // From here the link is over the network, so a later reconnect does not wait for the
        // access point.
        currentAp = null
        starterProgress("The module is joining the network. Looking for $host.local…")
        delay(8_000)   // give it a head start over the probing
        // Probing runs for 90 s after the 8 s head start. One pass can take up to 6 s for the
        // lookup, plus the answer checks and a 2 s pause, so the last pass may end after the
        // deadline.
        val deadline = System.currentTimeMillis() + 90_000L
        var found: Pair<String, Int>? = null
        while (found == null && System.currentTimeMillis() < deadline) {
            val lookup = finder.find(host, timeoutMs = 6_000L)
            // A name lookup counts only when the module answers at that address, so a stale entry
            // is skipped.
            if (lookup != null && answers(lookup.ip, lookup.port)) {
                found = lookup.ip to lookup.port
                break
            }
            // The static fallback uses the form's port, not a port from a lookup.
            if (form.net.staticAddress && answers(form.net.ip, port)) {
                found = form.net.ip to port
                break
            }
            delay(2_000)
        }
        // A found address must still open; if it does not, control falls through to the not-found
        // report.
        if (found != null && openAt(found.first, found.second)) {
            starterDone(StarterDone(board, host, found.first, found.second, networkLine))
            return
        }
        // Not found: tell the user the phone has to be on the module's network.
        starterDone(
            StarterDone(
                board = board,
                name = host,
                ip = form.net.ip.takeIf { form.net.staticAddress },
                port = port,
                mode = networkLine,
                note = "The module did not show up on this phone's network. The phone has to be on " +
                    "the same network as the module. If the module could not join, its access point " +
                    "comes back within a minute — connect to it again and check the network."
            )
        )
    }

    /*
     * Keeps the provisioning screen's UI state in a StateFlow and manages the link to one module: an
     * HTTP DeviceApi plus a CommandSocket whose snapshots and deltas update that state. To reconnect,
     * it either rejoins the module's access point through ApConnector or probes the remembered LAN
     * address and a host found by ModuleFinder. attach installs a new link and dropLink tears the
     * current one down, so a reconnect always drops first. The starter helpers report rejected
     * commands and finished runs through updateStarter.
     */

    /** Whether a starter board answers over HTTP at [ip]:[port]. */
    private suspend fun answers(ip: String, port: Int): Boolean {
        // No network binding is given, so the probe uses the default route. A failed request or a
        // board that is not a starter yields false.
        val probe = DeviceApi("http://$ip:$port", credentials)
        return probe.getBoard().getOrNull()?.isStarter == true
    }

    /** A starter run finished: go back to the card stage and show the run's outcome with the board's doc. */
    private fun starterDone(done: StarterDone) {
        _state.value = _state.value.copy(
            stage = Stage.CARD,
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
        val reply = sock.send(name) { putAll(params) }.getOrNull() ?: return true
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
        // Handlers are set before connect, so the state requested next reaches onSnapshot.
        ws.onSnapshot = AttachSnapshotHandler(this)
        ws.onDelta = AttachDeltaHandler(this)
        ws.connect()
        ws.requestState()
        socket = ws
        startWatching()
        // The HTTP report is shown at once, before any socket snapshot arrives.
        _state.value = _state.value.copy(module = report)
        noticeStarter(report)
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
        _state.value = _state.value.copy(linkAlive = false)
    }

    /*
     * Keeps the provisioning screen's state in one StateFlow, and every action writes a new copy of
     * it. Starter firmware moves in two steps. A pick reads and checks the file and parks it as an
     * OtaState in the starter UI. An upload then sends those bytes with an MD5 and clears the OtaState
     * once it ends. Starter errors go through failStarter, which either keeps the current screen or
     * drops the link and returns to an earlier stage.
     */

    /**
     * With linkLost the starter UI is rebuilt, and only its site survives; otherwise only busy,
     * the message and the starter progress are cleared.
     */
    private fun failStarter(message: String, linkLost: Boolean) {
        if (linkLost) {
            // The link to the module is gone: leave the starter and go back to the search.
            dropLink(releaseAp = true)
            // The stage falls back to SEARCH when a project is selected and to PASSPORTS when none
            // is.
            _state.value = _state.value.copy(
                stage = if (_state.value.project != null) Stage.SEARCH else Stage.PASSPORTS,
                module = null,
                busy = false, message = message,
                starter = StarterUi(site = _state.value.starter.site)
            )
        } else {
            _state.value = _state.value.copy(busy = false, message = message)
            updateStarter { it.copy(progress = null) }
        }
    }

    /**
     * Nothing is saved without a current BSSID, and a missing project is stored as an empty id.
     * The record's saved port is kept.
     */
    private fun savePassportSecrets(user: String = "", password: String = "", apPassword: String = "") {
        val currentBssid = currentBssid ?: return
        val projectId = _state.value.project?.id ?: ""
        Passports.save(
            app,
            Passports.Entry(
                currentBssid, currentSsid, projectId, "starter",
                apPassword = apPassword, user = user, password = password,
                port = Passports.find(app, currentBssid)?.port ?: 80,
            )
        )
        reloadProjects()
        refreshPassportView()
    }

    fun starterFirmwarePicked(uri: Uri) {
        viewModelScope.launch {
            // The read runs on the IO dispatcher, and pickFirmware's runCatching turns any failure
            // into the error message, including a null stream.
            val picked = withContext(Dispatchers.IO) {
                pickFirmware(this@ProvisioningViewModel, uri)
            }
            val e = picked.exceptionOrNull()
            if (e != null) {
                _state.value = _state.value.copy(message = "Could not read the file: " + e.message)
                return@launch
            }
            val (name, bytes) = picked.getOrThrow()
            // A non-null result from Firmware.problem is shown as the error, and the file is
            // dropped.
            val problem = Firmware.problem(bytes)
            if (problem != null) {
                _state.value = _state.value.copy(message = problem)
                return@launch
            }
            // The board comes from the starter's board first, then from the module's; if both are
            // absent it is empty, and the label check below is skipped.
            val board = _state.value.starter.board?.board ?: _state.value.module?.board ?: ""
            val label = withContext(Dispatchers.Default) { boardLabelOf(bytes) }
            // A labelled image must match the board it is going to.
            if (label != null && board.isNotEmpty()) {
                // The label is compared with the lowercased board, so board "XY1" matches label
                // "xy1" but not "xy2".
                if (label != board.lowercase(Locale.ROOT)) {
                    _state.value = _state.value.copy(
                        message = "This firmware is built for " + label.uppercase(Locale.ROOT) +
                            ", and this board is " + board.uppercase(Locale.ROOT) +
                            " \u2014 the module would refuse it."
                    )
                    return@launch
                }
            }
            updateStarter { ui ->
                val ota = OtaState(
                    fileName = Firmware.uploadName(name),
                    size = bytes.size.toLong(),
                    bytes = bytes,
                    warning = if (label == null)
                        "The image has no FENVEFEN_BOARD label, so it cannot be checked against this board. A sketch not built on the FENVEFEN core also has no automatic rollback."
                    else null
                )
                ui.copy(ota = ota)
            }
        }
    }

    fun starterFirmwareCancel() {
        updateStarter { it.copy(ota = null) }
    }

    fun starterFirmwareUpload() {
        // Without a picked image and its bytes, the call does nothing and shows no error.
        val ota = _state.value.starter.ota ?: return
        val bytes = ota.bytes ?: return
        val client = api
        if (client == null) {
            _state.value = _state.value.copy(message = "No connection to the module \u2014 reconnect and try again.")
            return
        }
        viewModelScope.launch {
            updateStarter { ui -> ui.copy(ota = ota.copy(sent = 0L, confirm = false, running = true)) }
            _state.value = _state.value.copy(busy = true, message = null)
            // The digest is written as lowercase hex, two digits per byte, and passed with the
            // upload.
            val md5 = withContext(Dispatchers.Default) {
                firmwareMd5(bytes)
            }
            // This flag is raised before the transfer starts.
            expectRestart = true
            restartNote = "Firmware accepted \u2014 the module is restarting with it. If it fails to start three times in a row, the module goes back to the previous firmware."
            var lastPercent = -1
            val result = client.uploadFirmware(ota.fileName, bytes, md5) { sent, total ->
                // Report progress only when the whole percentage changes.
                val percent = (100 * sent / total.coerceAtLeast(1L)).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    // Each progress update runs in its own coroutine and writes only the sent
                    // count. If ota has already been cleared, recordSentBytes leaves it null.
                    viewModelScope.launch {
                        recordSentBytes(this@ProvisioningViewModel, sent)
                    }
                }
            }
            result.onSuccess {
                // On success the restart note is shown through the message field.
                _state.value = _state.value.copy(busy = false, message = restartNote)
                updateStarter { ui -> ui.copy(ota = null) }
            }
            result.onFailure { e ->
                expectRestart = false
                restartNote = null
                _state.value = _state.value.copy(busy = false, message = e.message)
                updateStarter { ui -> ui.copy(ota = null) }
            }
        }
    }

    fun starterCloseDone() {
        // With a module still known, the card view comes back and done is cleared; with no module,
        // the link is closed instead.
        if (_state.value.module != null) {
            updateStarter { it.copy(view = StarterView.CARD, done = null) }
        } else {
            disconnect()
        }
    }
}
