/*
 * Asks a stored device for its full state and returns the entry's BSSID when the device answers.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.security.Passports

internal suspend fun probeBssidIfAlive(entry: Passports.Entry): String? {
    val client = DeviceApi(
        "http://${entry.ip}:${entry.port}",
        DeviceCredentials(user = entry.user, password = entry.password),
    )
    // Any failure of getAll yields null, and the reply itself is discarded; the BSSID comes only
    // from the entry.
    return client.getAll().getOrNull()?.let { entry.bssid.lowercase() }
}
