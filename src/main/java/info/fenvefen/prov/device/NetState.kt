/*
 * Holds the network settings and connection state reported by the module; two computed properties
 * turn the raw netmode and dhcpRaw codes into a display label and a flag.
 */
package info.fenvefen.prov.device

/** Network settings and state reported by the module. */
data class NetState(
    val host: String,
    val port: Int,
    val dhcpRaw: Int,
    val hasLan: Boolean,
    val netmode: Int,
    val mac: String,
    val ip: String,
    val ssid: String,
    val subnet: String,
    val gateway: String,
    val dns1: String,
    val dns2: String,
    val apIp: String,
    val rssi: Int?,
    val apName: String = "",
    /** LTE on/off; null when unknown. */
    val lteOn: Boolean? = null,
    val apn: String = "",
) {
    /**
     * Codes 0 to 3 get fixed labels, and any other code shows its raw number, so 5 gives "unknown
     * (5)".
     */
    val modeLabel: String
        get() = when (netmode) {
            0 -> "WiFi"
            1 -> "LAN"
            2 -> "Access point only"
            3 -> "WiFi + LAN (both channels)"
            else -> "unknown ($netmode)"
        }

    val staticAddress: Boolean get() = dhcpRaw == 1  // dhcpRaw 1 means a static address
}
