/*
 * Describes one configured output channel and derives its display label from the channel index.
 */
package info.fenvefen.prov.device

/** One output channel as the firmware configured it. */
data class OutputPin(
    val index: Int,          // 0 lock, 1 siren, 2 output 4, ...
    val pin: Int,            // GPIO
    val activeHigh: Boolean, // level = on; false = active-low
    val bootHigh: Boolean,
) {
    /**
     * Indexes without a fixed name fall back to their number, so 3 gives "Output 3".
     */
    val label: String
        get() = when (index) {
            0 -> "Lock"
            1 -> "Siren / buzzer"
            2 -> "Output 4"
            else -> "Output $index"
        }
}
