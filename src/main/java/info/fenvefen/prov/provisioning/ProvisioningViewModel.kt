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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.fenvefen.prov.device.CommandSocket
import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.promo.Catalog
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.security.Projects
import info.fenvefen.prov.wifi.ApConnector
import info.fenvefen.prov.wifi.FoundModule
import info.fenvefen.prov.wifi.ModuleFinder
import info.fenvefen.prov.wifi.ModuleScanner
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One source of truth for the activity's UI.
 */
class ProvisioningViewModel(private val app: Application) : AndroidViewModel(app) {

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
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val autoFailed = mutableSetOf<String>()

    /**
     * Both of these are read and cleared by onApLost, so a planned-restart note is shown for one
     * loss only.
     */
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

    private var currentSsid: String = ""
    private var currentBssid: String? = null
    private var currentAp: FoundModule? = null
    private var socket: CommandSocket? = null
    private var lanAddress: Pair<String, Int>? = null
    private var api: DeviceApi? = null
    private var connectJob: Job? = null
    private var credentials = DeviceCredentials()
    private var starterJob: Job? = null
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
        // sites maps each project id to its number of entries, so entries for a, a and b give
        // {a=2, b=1}.
        _state.value = _state.value.copy(
            projects = Projects.load(app),
            sites = accounts.groupingBy { it.project }.eachCount(),
        )
    }

    private fun showPromo() {
        // Showing the catalogue while the news screen is open counts as having seen it.
        if (_state.value.stage == Stage.NEWS) Catalog.markSeen(app)
        // freshNews is true only when the news screen is not open and the catalogue reports unseen
        // items.
        _state.value = _state.value.copy(
            promos = Catalog.cached(app).items,
            freshNews = _state.value.stage != Stage.NEWS && Catalog.unseen(app),
        )
    }

    /** Refreshes the promo catalogue and shows it again when the refresh reports a change. */
    fun refreshPromo(interval: Long = 21_600_000L) {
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
        // project and notice are cleared.
        reloadProjects()
        _state.value = _state.value.copy(stage = Stage.PROJECTS, module = null, project = null, notice = null)
    }

    fun openProject(id: String) {
        // An unknown id returns and leaves the state unchanged.
        val project = Projects.find(app, id) ?: return
        _state.value = _state.value.copy(
            project = project,
            stage = if (scanner.hasScanPermission()) Stage.SEARCH else Stage.PERMISSION,
            notice = null,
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
            _state.value = _state.value.copy(reachable = emptySet(), probing = false)
            return
        }
        probeJob = viewModelScope.launch {
            _state.value = _state.value.copy(probing = true)
            // Starts one async check per target, all in parallel. Null results are dropped, so
            // three targets with two answering leave two entries.
            val found = targets.map { async { isAlive(it) } }
                .awaitAll().filterNotNull().toSet()
            // Skipped if the job is cancelled. Whichever call replaced it sets probing again.
            _state.value = _state.value.copy(reachable = found, probing = false)
        }
    }

    fun addModuleToSite(bssid: String, ssid: String) {
        val project = _state.value.project ?: return
        // Binds the bssid and ssid to the open project. With no project open, nothing is saved.
        Passports.save(app, Passports.Entry(bssid, ssid, project.id))
        reloadProjects()
        refreshPassportView()
        _state.value = _state.value.copy(notice = "Added to ${project.title}")
    }

    fun removeModuleFromSite(bssid: String) {
        // The mapping is detached, the password is kept.
        Passports.setProject(app, bssid, "")
        reloadProjects()
        refreshPassportView()
        probeSite()
        _state.value =
            _state.value.copy(notice = "Removed from the site. The password is kept \u2014 see Records.")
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
        // A non-null result is shown as the notice and nothing is saved.
        val error = form.validate()
        if (error != null) {
            _state.value = _state.value.copy(notice = error)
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
        _state.value = _state.value.copy(stage = Stage.NEWS, freshNews = false)
        // Passes a much shorter interval than the default, so opening news refreshes more eagerly.
        refreshPromo(900_000L)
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
        _state.value = _state.value.copy(watching = false)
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
                settings = null,
                module = null,
                starter = StarterUi(site = _state.value.starter.site),
                connecting = false,
                notice =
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
            _state.value = _state.value.copy(stage = Stage.SEARCH, notice = null)
            startScanning()
        } else {
            _state.value = _state.value.copy(
                stage = Stage.PERMISSION,
                notice = "Without scanning access the module list will always be empty.",
            )
        }
    }

    private fun startScanning() {
        if (scanJob != null) return
        scanJob =
            viewModelScope.launch {
                // Every emission overwrites wifiEnabled and modules. Collection lasts until
                // viewModelScope is cancelled.
                scanner.observe().collect { scan ->
                    _state.value =
                        _state.value.copy(wifiEnabled = scan.enabled, modules = scan.modules)
                }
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
}
