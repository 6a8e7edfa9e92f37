/*
 * Holds a login pair; omitted fields fall back to fixed defaults.
 */
package info.fenvefen.prov.device

data class DeviceCredentials(val user: String = "admin", val password: String = "123456")
