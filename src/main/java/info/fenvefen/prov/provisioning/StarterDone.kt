package info.fenvefen.prov.provisioning

/** The result of a finished setup. */
data class StarterDone(
    val board: String,
    val name: String,
    val ip: String?,
    val port: Int,
    val mode: String,
    /** An optional note shown with the result; null when there is none. */
    val note: String? = null,
    /** The selected board's doc reference; empty when there is none. */
    val doc: String = "",
) {
    /** Where the module is reachable by name after it joins the LAN. */
    val mdns: String get() = if (name.isBlank()) "" else "$name.local"
}
