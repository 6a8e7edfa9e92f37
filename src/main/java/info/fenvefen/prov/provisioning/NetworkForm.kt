/*
 * Holds a module's network settings, checks them with validate and turns them into POST fields
 * with toFields. Both methods branch on the same two flags: needsWifi (netmode 0 or 3) controls
 * the Wi-Fi credentials, and staticAddress controls the address and DNS fields. toFields copies
 * values without checking them; only validate inspects them.
 */
package info.fenvefen.prov.provisioning

/**
 * Everything needed to configure the module's connectivity.
 */
data class NetworkForm(
    val netmode: Int = 2,
    val ssid: String = "",
    val password: String = "",
    val staticAddress: Boolean = false,
    val ip: String = "",
    val gw: String = "",
    val sn: String = "255.255.255.0",
    val dns1: String = "",
    val dns2: String = "",
    val port: String = "80",
) {
    /** Modes that join a Wi-Fi network need credentials. */
    val needsWifi: Boolean get() = netmode == 0 || netmode == 3

    /** Null when valid, else the first problem phrased for a user. */
    fun validate(hasLan: Boolean): String? {
        // port is text, so a blank or non-numeric entry gives null and is rejected here; "0" and
        // "70000" also fail, while "8080" passes.
        val portNum = port.toIntOrNull()
        if (portNum == null || portNum < 1 || portNum > 65535) {
            return "Port must be a number between 1 and 65535"
        }
        if (netmode !in 0..3) return "Unknown network mode"
        // Modes 1 and 3 need a wired interface, so without LAN they are rejected. Mode 3 also
        // needs an SSID below.
        if ((netmode == 1 || netmode == 3) && !hasLan) {
            return "This module has no wired interface — mode unavailable"
        }
        if (needsWifi && ssid.isBlank()) return "Enter the WiFi network name"
        // When the address comes from DHCP, the address fields are never checked, whatever they
        // contain.
        if (staticAddress) {
            // The label goes into the message, so a bad gateway gives "Invalid gateway format".
            // The return inside forEach leaves validate itself.
            listOf("IP address" to ip, "gateway" to gw, "subnet mask" to sn)
                .forEach { (label, value) ->
                    if (!isIpv4(value)) return "Invalid $label format"
                }
            if (dns1.isNotBlank() && !isIpv4(dns1)) return "Invalid DNS 1 format"
            if (dns2.isNotBlank() && !isIpv4(dns2)) return "Invalid DNS 2 format"
        }
        return null
    }

    /**
     * POST fields for the network settings. Address fields are only sent when
     * a static address is selected; blank DNS entries are left out.
     */
    fun toFields(): Map<String, String> = buildMap {
        put("netmode", netmode.toString())
        put("port", port)
        put("dhcp", if (staticAddress) "1" else "0")
        // In modes 1 and 2 the credentials are left out even if they were filled in.
        if (needsWifi) {
            put("ssid", ssid)
            put("password", password)
        }
        if (staticAddress) {
            put("ip", ip)
            put("gw", gw)
            put("sn", sn)
            if (dns1.isNotBlank()) put("dns1", dns1)
            if (dns2.isNotBlank()) put("dns2", dns2)
        }
    }

    private fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all {
            val n = it.toIntOrNull()
            n != null && n in 0..255 && it.length <= 3
        }
    }
}
