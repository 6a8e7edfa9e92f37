/*
 * Holds both delays as raw text; validate checks them, then toFields passes the same text on under
 * the keys Tdoor and Tbuzzer.
 */
package info.fenvefen.prov.provisioning

/**
 * The two delays:
 *  - **Tdoor** — how long the lock stays unlocked.
 *  - **Tbuzzer** — how long the door may stay open before the alarm.
 *
 * Pure data + validation so it is unit-testable off-device. Both are sent to the panel
 * as plain digits (see [toFields]).
 */
data class DelaysForm(
    val tdoor: String = "",
    val tbuzzer: String = "",
) {
    /** The failure reason for the delays, or null when both are acceptable. */
    fun validate(): String? {
        // Blank or non-numeric text parses to null and fails, so "5s" is rejected while "5"
        // passes.
        val td = tdoor.toIntOrNull()
        if (td == null || td !in 1..250) return "Unlock time must be 1 to 250 seconds"
        val tb = tbuzzer.toIntOrNull()
        // The floor here is 5, so 3 fails even though it is a valid unlock time.
        if (tb == null || tb !in 5..250) return "Door-open alarm delay must be 5 to 250 seconds"
        return null
    }

    /** The fields to send once [validate] has passed. */
    fun toFields(): Map<String, String> = mapOf(
        "Tdoor" to tdoor,
        "Tbuzzer" to tbuzzer,
    )
}
