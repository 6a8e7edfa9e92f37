/*
 * Holds the setup wizard's typed values as plain text and turns them into validation messages and
 * the field map sent to the module. Each validator returns only the first problem it finds, or
 * null when everything passes. hostProblem is shared by validateAccount and hostHint.
 * networkFields reuses the device password for the access point and trims the APN the same way
 * validation does.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.DeviceCredentials

/** What the user has typed for the whole setup (pure — just text). */
data class StarterForm(
    /** The network settings. */
    val net: NetworkForm = NetworkForm(0),
    /** Module name. 1–32 of `A-Za-z0-9_-`, first char not `-`. */
    val host: String = "",
    /** [host] as it was when the card was read. */
    val originalHost: String = "",
    /** Device login. */
    val user: String = DeviceCredentials().user,
    /** Device password. May be left empty when [passwordRequired] is false. */
    val password: String = "",
    val passwordConfirm: String = "",
    /** Whether a password must be entered. */
    val passwordRequired: Boolean = true,
    /** Also set the access point's password to [password]. */
    val apSame: Boolean = false,
    /** Configure the LTE connection ([lteOn], [apn]). */
    val lte: Boolean = false,
    val lteOn: Boolean = true,
    val apn: String = "",
) {
    /**
     * Both sides are trimmed, so adding or removing surrounding spaces alone does not count as a
     * rename.
     */
    val hostChanged: Boolean get() = host.trim() != originalHost.trim()
    /**
     * Any non-empty typed password counts as a change, and an empty field counts as unchanged.
     */
    val passwordChanged: Boolean get() = password.isNotEmpty()

    /** [net]'s whole-form rule, plus the APN rule when [lte] is set. */
    fun validateNetwork(hasLan: Boolean): String? {
        net.validate(hasLan)?.let { return it }
        if (lte) {
            val apn = apn.trim()
            if (apn.length > 62) return "APN must be 62 characters or less"
            // Each character must be printable ASCII other than space, so spaces, tabs and
            // non-Latin letters fail.
            if (apn.any { it.code !in 0x21..0x7e }) return "APN: Latin letters, digits and symbols, no spaces"
        }
        return null
    }

    /** The module name rule; null when the name is valid. */
    val hostProblem: String?
        get() {
            val h = host.trim()
            if (h.length !in 1..32) return "Module name must be 1 to 32 characters"
            // The length is already 1..32 here, so only the character rules can fail; a leading
            // "-" gets its own message, e.g. for "-a".
            if (!HOST.matches(h)) {
                return if (h.startsWith("-")) "Module name cannot start with \"-\""
                else "Module name: only Latin letters, digits, \"-\" and \"_\""
            }
            return null
        }

    /** Everything that can be wrong with the typed values, as one message. */
    fun validateAccount(): String? {
        hostProblem?.let { return it }
        // When no password is required and both fields are empty, the login and password checks
        // are skipped and only the name rule applies.
        if (!passwordRequired && password.isEmpty() && passwordConfirm.isEmpty()) return null
        if (user.length !in 4..15) return "Login must be 4 to 15 characters"
        if (password.length !in 6..32) return "Password must be 6 to 32 characters"
        if (password == DeviceCredentials().password) return "This is the factory password — choose another one"
        if (password != passwordConfirm) return "Passwords do not match"
        // WPA2 passphrases need at least 8 characters, so a 6 or 7 character password fails only
        // when apSame is set.
        if (apSame && password.length < 8) {
            return "An access point password needs 8+ characters (WPA2) — make the password longer or keep the factory access point password"
        }
        return null
    }

    /** A note for the typed name: its problem, or a tip for a better .local name. */
    val hostHint: String?
        get() {
            val h = host.trim()
            if (h.isEmpty()) return null
            // A valid name can only contain letters, digits, "-" and "_", so the tip shows only
            // for uppercase letters or "_", e.g. for "Kitchen_1".
            hostProblem?.let { return it }
            // Suggest a name that works as a .local name everywhere.
            return if (h.any { it !in 'a'..'z' && it !in '0'..'9' && it != '-' })
                "Tip: lowercase letters, digits and \"-\" work as a .local name everywhere."
            else null
        }

    /** The network fields to send to the module, with the access point
     *  password and the LTE settings when they are set. */
    fun networkFields(): Map<String, String> = buildMap {
        putAll(net.toFields())
        // With an empty password, nothing is sent for the access point even when apSame is set.
        if (apSame && password.isNotEmpty()) {
            put("ap_pass", password)
            put("ap_passconf", password)
        }
        if (lte) {
            put("lte_on", if (lteOn) "1" else "0")
            put("apn", apn.trim())
        }
    }

    private companion object {
        val HOST = Regex("^[A-Za-z0-9_][A-Za-z0-9_-]{0,31}$")
    }
}
