/*
 * Keeps a project's settings as strings and checks them in a fixed order, so the user sees one
 * message at a time, starting with the name.
 */
package info.fenvefen.prov.provisioning

/**
 * Raw form values as the user typed them, plus how to validate them. All fields are kept as strings.
 */
data class ProjectForm(
    val id: String = "",
    val title: String = "",
    val address: String = "",
    val wifiSsid: String = "",
    val wifiPassword: String = "",
    val serverHost: String = "",
    val serverPort: String = "80",
    val user: String = "",
    val password: String = "",
    val note: String = "",
) {
    /**
     * The first problem with the form as a readable message, or null when it's good to save.
     */
    fun validate(): String? {
        if (title.isBlank()) return "Give the site a name"
        if (title.length > 60) return "Name must be 60 characters or less"
        val port = serverPort.toIntOrNull()
        // A blank port passes, but any other value must parse to an integer in range, so "0" or
        // "80a" fails.
        if (serverPort.isNotBlank() && (port == null || port !in 1..65535)) return "Server port must be a number between 1 and 65535"
        // A blank login or password passes; a filled one must fit the length range.
        if (user.isNotBlank() && user.length !in 4..15) return "Login must be 4 to 15 characters"
        if (password.isNotBlank() && password.length !in 6..32) return "Password must be 6 to 32 characters"
        return null
    }
}
