/*
 * Describes one input line: pin, polarity, enable flag and hold time.
 */
package info.fenvefen.prov.device

data class InputPin(
    val index: Int,
    val pin: Int,
    val normallyClosed: Boolean,
    val enabled: Boolean,
    val holdMs: Int,
) {
    /**
     * Indexes 0 and 1 have fixed names; index 3, for example, yields "Input 3".
     */
    val label get() = when (index) { 0 -> "Exit button"; 1 -> "Door magnet"; else -> "Input $index" }
}
