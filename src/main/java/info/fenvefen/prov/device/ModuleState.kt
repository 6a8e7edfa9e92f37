/*
 * Snapshot of a module's status: detected variant, normalized sensor rows and alarm/fault flags,
 * then shared network, clock and output facts. Variant and extra fields have defaults, so callers
 * may supply only the shared facts.
 */
package info.fenvefen.prov.device

data class ModuleState(
    // variant detection
    val kind: ModuleKind = ModuleKind.UNKNOWN,
    // normalized, variant-agnostic rows
    val sensors: List<SensorRow> = emptyList(),
    val alarm: Boolean = false,
    val fault: Boolean = false,
    val extras: List<Pair<String, String>> = emptyList(),

    // shared / network facts
    val id: String,
    val softVersion: String,
    val wifi: Boolean,
    val eth: Boolean,
    val ap: Boolean,
    val internet: Boolean,
    val emergency: Boolean,
    val fire: Boolean,
    val lock: Boolean,
    val siren: Boolean,
    val magnet: Boolean,
    val rtcPresent: Boolean,
    val timeOk: Boolean,
    val clockRestored: Boolean,
    val unixTime: Int?,
    val net: NetState,
    val scan: List<ScanEntry>,
    val pins: PinMap? = null,
    // best-effort extras
    val board: String = "",
    val heap: Int? = null,
    val lte: Boolean = false,
    val passDefault: Boolean = false,
) {
    /**
     * True when wifi or eth is set; ap and internet never affect it.
     */
    val online get() = wifi || eth
}
