package info.fenvefen.prov.provisioning

/**
 * One reader input row: its index, what it is called, the pin it sits on, the NC/NO
 * wiring of its contact, whether it is used at all, and its hold text.
 */
data class InputRow(
    val index: Int,
    val label: String,
    val pin: String,
    val normallyClosed: Boolean,
    val enabled: Boolean,
    val holdText: String,
)
