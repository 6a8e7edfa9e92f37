/*
 * Lists every screen the provisioning app can show.
 */
package info.fenvefen.prov.provisioning

/** The current screen. */
enum class Stage {
    PROJECTS, PROJECT_EDIT, NEWS, PERMISSION, SEARCH, CONNECTING, CARD, NETWORK, CREDENTIALS, PINS, PASSPORTS, LOG, DELAYS,
}
