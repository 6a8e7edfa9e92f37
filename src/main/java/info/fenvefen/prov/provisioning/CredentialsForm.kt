/*
 * Holds a new panel's name and login entries and checks them with three stateless validators, each
 * returning the first failed rule's message or null.
 */
package info.fenvefen.prov.provisioning

/**
 * Settings for a fresh panel:
 *  - **Name**: the host name, which is also the access point's SSID.
 *  - **Login**: a login and password, each entered twice for confirmation.
 *
 * A form rather than a single text field so the rules can be validated in one place;
 * see [validateHost], [validateCredentials] and [validateApPassword].
 */
data class CredentialsForm(
    // Host name, also used as the access point SSID.
    val host: String = "",
    val user: String = "",
    val userConfirm: String = "",
    val password: String = "",
    val passwordConfirm: String = "",
) {
    /**
     * The failure reason for the host name, or null when it is acceptable. The trimmed
     * name must be printable ASCII only, since it is also the access point SSID.
     */
    fun validateHost(): String? = when {
        // Length is counted on the trimmed name, so "  ab " counts as 2 characters and
        // whitespace-only input is treated as empty.
        host.trim().isEmpty() || host.trim().length > 32 -> "Name must be 1 to 32 characters"
        // Any character outside 0x20..0x7E fails, so a tab or an accented letter such as é (0xE9)
        // is rejected.
        host.trim().any { it.code < 0x20 || it.code > 0x7E } ->
            "Name: printable ASCII only — this is also the access point SSID"
        else -> null
    }

    /** The failure reason for the credentials, or null when they are acceptable. */
    fun validateCredentials(): String? = when {
        // Rules are checked in order and only the first failure is reported; e.g. a 3-character
        // login hides a later password mismatch.
        user.length !in 4..15 -> "Login must be 4 to 15 characters"
        user != userConfirm -> "Logins do not match"
        password.length !in 6..32 -> "Password must be 6 to 32 characters"
        password != passwordConfirm -> "Passwords do not match"
        else -> null
    }

    /**
     * The failure reason for an access-point password, or null when acceptable. The
     * password must be 8+ characters; empty is also accepted.
     */
    fun validateApPassword(apPassword: String): String? = when {
        apPassword.isEmpty() -> null
        // Lengths 1 to 7 fail, while 0 and 8 or more pass.
        apPassword.length in 1..7 -> "Access point password must be 8+ characters, or empty for an open network"
        else -> null
    }
}
