package info.fenvefen.prov.device

/** A single Wi-Fi access point seen in a module's environment. */
data class ScanEntry(val ssid: String, val rssi: Int)
