package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.wifi.ApConnector

/**
 * Settings at the top of the connect screen: the access point's password plus the
 * device credentials.
 *
 * Pure data. Defaults are seeded from [DeviceCredentials] so the common case is
 * "just press Connect".
 */
data class ConnectForm(
    // Access point password.
    val apPassword: String = ApConnector.DEFAULT_AP_PASSWORD,
    // Device credentials.
    val user: String = DeviceCredentials().user,
    val password: String = DeviceCredentials().password,
)
