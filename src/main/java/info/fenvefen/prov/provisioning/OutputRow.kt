/*
 * One output's label, GPIO pin text, and active and boot levels.
 */
package info.fenvefen.prov.provisioning

data class OutputRow(
    val index: Int,
    val label: String,
    val pin: String,
    val activeHigh: Boolean,
    val bootHigh: Boolean,
)
