package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.DeviceCredentials

/**
 * Settings at the top of the connect screen: the access point's password plus the
 * device credentials.
 *
 * Pure data. Defaults are seeded from [DeviceCredentials] so the common case is
 * "just press Connect".
 */
data class ConnectForm(
    // Access point password.
    val apPassword: String = "12345678",
    // Device credentials.
    val user: String = DeviceCredentials().user,
    val password: String = DeviceCredentials().password,
)
