/*
 * Tracks one firmware upload's progress and payload. Equality is identity, so a copy with
 * identical fields is still a different state.
 */
package info.fenvefen.prov.provisioning

data class OtaState(
    val fileName: String,
    val size: Long,
    val sent: Long = 0,
    val confirm: Boolean = true,
    val running: Boolean = false,
    val bytes: ByteArray? = null,
    val warning: String? = null,
) {
    /**
     * Sent 512 of 2048 gives 0.25; the result is clamped to 0..1 and is 0 when size is 0.
     */
    val fraction: Float
        get() = if (size > 0) (sent.toFloat() / size).coerceIn(0f, 1f) else 0f

    override fun hashCode(): Int = System.identityHashCode(this)
    override fun equals(other: Any?) = this === other
}
