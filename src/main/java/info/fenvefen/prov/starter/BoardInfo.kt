/*
 * A starter board's summary from GET /api/board, as BoardParser builds it: identity, firmware,
 * network, the GLAZE slot, the feature list and a few health facts. Text fields are empty when the
 * board does not report them.
 */
package info.fenvefen.prov.starter

/** What a board reports about itself. */
data class BoardInfo(
    /** Firmware family; "starter" on a starter board. */
    val fw: String = "",
    /** Board slug, lowercased, e.g. "c3_mini". */
    val board: String = "",
    /** Hardware revision. */
    val hw: String = "",
    /** Firmware version. */
    val version: String = "",
    /** The board's MAC address. */
    val mac: String = "",
    /** The board's name on the network. */
    val name: String = "",
    /** How the board is linked. */
    val network: BoardNet = BoardNet(),
    /** What sits in the GLAZE slot, lowercased; empty when the slot is empty. */
    val glaze: String = "",
    /** Feature names, lowercased. */
    val features: Set<String> = emptySet(),
    /** Whether the factory password is still set. */
    val passDefault: Boolean = false,
    /** Whether a microSD card is inserted. */
    val sd: Boolean = false,
    /** Free memory in bytes; null when not reported. */
    val heap: Long? = null,
    /** Uptime in seconds; null when not reported. */
    val up: Long? = null,
    /** Path of the board's documentation page; empty when not reported. */
    val doc: String = "",
) {
    /** Whether the report comes from starter firmware. */
    val isStarter: Boolean get() = fw.equals("starter", ignoreCase = true)

    /** Whether the board lists [feature]; names are compared ignoring case. */
    fun has(feature: String): Boolean = feature.lowercase() in features
}
