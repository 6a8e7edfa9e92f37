package info.fenvefen.prov.wifi

import info.fenvefen.prov.starter.looksStarterAp

/**
 * Обнаруженная точка модуля.
 *
 * @param ssid            SSID точки
 * @param bssid           BSSID точки (для подключения к конкретной точке).
 * @param rssi            Уровень сигнала, дБм
 * @param looksFactory    SSID выглядит как фабричный.
 * @param ageSec          Сколько секунд назад сеть была в результатах сканирования.
 */
data class FoundModule(
    val ssid: String,
    val bssid: String,
    val rssi: Int,
    val looksFactory: Boolean,
    val ageSec: Long,
) {
    /** SSID похож на точку стартера ([looksStarterAp]). */
    val starter: Boolean get() = looksStarterAp(ssid)
}
