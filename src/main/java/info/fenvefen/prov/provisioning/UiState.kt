/*
 * Holds everything the provisioning screen shows as one immutable value. It gathers found modules,
 * the connected module, stored passports, projects, logs, promotion items, form contents and busy
 * or message flags. Because every property is a val, a change means building a new instance, for
 * example with the generated copy.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.LogEntry
import info.fenvefen.prov.device.ModuleState
import info.fenvefen.prov.promo.Catalog
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.security.Projects
import info.fenvefen.prov.wifi.FoundModule

/**
 * Every property has a default, so UiState() is a full starting state: the project picker stage,
 * Wi-Fi assumed on, no module, not busy and no message. Collections start empty rather than null.
 * Nullable properties such as connectingTo, module, pendingConnect, project and message use null
 * to mean none. Being a data class, two states with equal properties compare equal.
 */
data class UiState(
    val stage: Stage = Stage.PROJECTS,    // launch on the project picker
    val wifiEnabled: Boolean = true,
    val modules: List<FoundModule> = emptyList(),
    val connectingTo: String? = null,
    val module: ModuleState? = null,
    val networkForm: NetworkForm = NetworkForm(),
    val credentialsForm: CredentialsForm = CredentialsForm(),
    /** The module awaiting connection. */
    val pendingConnect: FoundModule? = null,
    val connectForm: ConnectForm = ConnectForm(),
    /** Stored module passports. */
    val passports: List<Passports.Entry> = emptyList(),
    /** Modules of the active site. */
    val siteModules: List<Passports.Entry> = emptyList(),
    /** Identifiers remembered as known at this location. */
    val knownHere: Set<String> = emptySet(),
    /** BSSIDs of the site's modules that answered at their saved address. */
    val onlineBssids: Set<String> = emptySet(),
    /** True while a probe is in progress. */
    val probing: Boolean = false,
    val pinForm: PinForm = PinForm(),
    val delaysForm: DelaysForm = DelaysForm(),
    /** The system log. */
    val systemLog: List<LogEntry> = emptyList(),
    /** The module event log. */
    val eventLog: List<LogEntry> = emptyList(),
    /** Every project on this device. */
    val projects: List<Projects.Project> = emptyList(),
    /** The active project, or null while none is selected. */
    val project: Projects.Project? = null,
    val projectForm: ProjectForm = ProjectForm(),
    /** Module counts by key. */
    val moduleCounts: Map<String, Int> = emptyMap(),
    /** Promotion catalog items, and whether there are unseen ones. */
    val promo: List<Catalog.Item> = emptyList(),
    val promoUnseen: Boolean = false,
    /** True while a link is connected. */
    val linkAlive: Boolean = false,
    /** Starter wizard state. */
    val starter: StarterUi = StarterUi(),
    val busy: Boolean = false,
    val message: String? = null,
)
