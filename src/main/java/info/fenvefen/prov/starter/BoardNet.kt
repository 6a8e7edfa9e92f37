/*
 * The network part of a board summary: how the board is linked, at which address, and the Wi-Fi
 * signal. BoardParser fills it from the summary's "net" object.
 */
package info.fenvefen.prov.starter

/** How a starter board is linked, as its board summary reports it. */
data class BoardNet(
    /** Link mode, lowercased: "eth", "wifi", "lte" or "ap"; empty when not reported. */
    val mode: String = "",
    /** The board's address; empty when not reported. */
    val ip: String = "",
    /** Wi-Fi signal in dBm; null when not reported or zero. */
    val rssi: Int? = null,
) {
    /** The link mode as the card names it; an unknown mode is shown unchanged. */
    val modeTitle: String
        get() = when (mode) {
            "eth" -> "Wired (W5500)"; "wifi" -> "WiFi"; "lte" -> "LTE"; "ap" -> "Access point"; else -> mode
        }
}
