/*
 * Holds the output and input GPIO rows, replaces single rows by copying, and validates the whole
 * pin map. validate checks each output, then each enabled input, and collects every accepted pin
 * with its label. It then reports the first GPIO that two rows share. It stops at the first
 * problem, so later rows go unchecked once one fails.
 */
package info.fenvefen.prov.provisioning

/**
 * GPIO assignments for the module's outputs and inputs.
 */
data class PinForm(
    val outputs: List<OutputRow> = emptyList(),
    val inputs: List<InputRow> = emptyList(),
) {
    /** Copy with a row replaced (keeps the list immutable-style). */
    fun withOutput(i: Int, row: OutputRow) = copy(
        outputs = outputs.toMutableList().also { it[i] = row }
    )

    /**
     * Like withOutput, i must be a valid index into inputs, or setting the copied list throws.
     */
    fun withInput(i: Int, row: InputRow) = copy(
        inputs = inputs.toMutableList().also { it[i] = row }
    )

    /**
     * Null when valid, else the first problem phrased for a user.
     *
     * `0` (the "None" entry) is accepted only for the output at position 2;
     * enabled inputs always need a GPIO number.
     */
    fun validate(): String? {
        val used = mutableListOf<Pair<String, Int>>()  // label to GPIO for collision check
        outputs.forEachIndexed { i, row ->
            val gpio = row.pin.toIntOrNull()
            // Pin "0" fails on the first output. On the third output it passes and is kept out of
            // the collision check.
            if (gpio == null || (gpio == 0 && i != 2)) {
                return "${row.label}: enter a GPIO number"
            }
            if (gpio != 0) {
                pinProblem(gpio)?.let { return "${row.label}: $it" }
                used += row.label to gpio
            }
        }
        inputs.forEach { row ->
            if (!row.enabled) return@forEach
            val gpio = row.pin.toIntOrNull()
            if (gpio == null || gpio == 0) return "${row.label}: enter a GPIO number"
            pinProblem(gpio)?.let { return "${row.label}: $it" }
            used += row.label to gpio
            // Only enabled inputs need a hold time. "10" and "5000" pass; "5" or a blank entry
            // fail.
            val hold = row.holdText.toIntOrNull()
            if (hold == null || hold !in 10..5000) {
                return "${row.label}: hold time must be 10…5000 ms"
            }
        }
        // Groups labels by GPIO in insertion order, outputs first. If output "A" and input "B"
        // both use pin 4, the message is "GPIO 4 is assigned twice: A, B".
        used.groupBy({ it.second }, { it.first })
            .filterValues { it.size > 1 }
            .let { dups ->
                dups.entries.firstOrNull()?.let { (gpio, functions) ->
                    return "GPIO $gpio is assigned twice: ${functions.joinToString(", ")}"
                }
            }
        return null
    }

    /**
     * The range test runs first, so 40 gets the range message. 6..11, for example 7, are refused
     * as flash SPI pins.
     */
    private fun pinProblem(gpio: Int): String? = when {
        gpio !in 1..39 -> "GPIO must be between 1 and 39"
        gpio in 6..11 -> "GPIO $gpio is the flash SPI bus"
        else -> null
    }

    /** The pin map contributes no form fields. */
    fun toFields(): Map<String, String> = emptyMap()
}
