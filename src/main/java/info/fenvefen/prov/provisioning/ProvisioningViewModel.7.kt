/*
 * Applies the starter form to a module and reports the outcome. runStarterApply sends only the
 * changes the form marks, in a fixed order: password, then rename, then network settings, and it
 * returns at the first command or reconnect that fails. After a password change, the credentials
 * field and the connect form in _state are updated together, so later commands and the saved
 * secrets use the new pair. starterFinish then either waits for the module to return on its own
 * access point, or drops the link and polls the phone's network for it. Both paths end in
 * starterDone.
 */
package info.fenvefen.prov.provisioning

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import info.fenvefen.prov.device.DeviceCredentials
import info.fenvefen.prov.wifi.ModuleFinder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class ProvisioningViewModel(application: Application) : AndroidViewModel(application) {
    private val finder = ModuleFinder(application)
    internal val _state = MutableStateFlow(UiState())
    private var credentials: DeviceCredentials? = null

    // ── The starter's own apply sequence ─────────────────────────────────
    //
    //  Only what the form marks as changed is sent: a password change
    //  goes first and the updates after it use the NEW credentials, then
    //  a rename, then the network settings, after which the module is
    //  looked for again.

    private suspend fun runStarterApply(form: StarterForm) {
        // Kept so the old pair can be restored if the module does not return under the new one; it
        // may be null here.
        val oldCredentials = credentials
        if (form.passwordChanged) {
            starterProgress("Setting the module password…")
            // A false result ends the whole apply, so no rename or network settings are sent after
            // a failed password command.
            if (!starterCommand("passupd", mapOf("user" to form.user, "pass" to form.password))) return
            // From now on the module speaks the NEW credentials.
            credentials = DeviceCredentials(form.user, form.password)
            _state.value = _state.value.copy(
                connectForm = _state.value.connectForm.copy(user = form.user, pass = form.password)
            )
            // Saved before the reconnect, so the new password is kept even when the module never
            // comes back, as the second failure message relies on.
            savePassportSecrets(user = form.user, password = form.password)
            starterProgress("The module is restarting with the new password…")
            if (!starterReconnect()) {
                // If the old password still opens the module, the change
                // never took.
                credentials = oldCredentials
                // This retry passes restoreStation = false, unlike the first attempt. If it
                // succeeds, the module still opens with the old pair, so the change never took and
                // the link is reported as kept.
                if (starterReconnect(restoreStation = false)) {
                    failStarter(
                        "The module did not take the new password — it still opens with the old one.",
                        linkLost = false
                    )
                } else {
                    // Neither password opens the module; the new one is
                    // kept in the records.
                    failStarter(
                        "The module did not come back after the password change. Its new password is " +
                            "saved in Records — connect to it again from the site list.",
                        linkLost = true
                    )
                }
                return
            }
        }
        if (form.hostChanged) {
            starterProgress("Renaming the module…")
            // The host is trimmed both here and for the expected name on reconnect, so " lab " and
            // "lab" behave the same.
            if (!starterCommand("hostupd", mapOf("host" to form.host.trim()))) return
            starterProgress("The module is restarting with its new name…")
            if (!starterReconnect(expectedHost = form.host.trim())) {
                failStarter(
                    "The module did not come back after renaming. " +
                        "Connect to it again from the site list.",
                    linkLost = true
                )
                return
            }
        }
        starterProgress("Sending the network settings…")
        if (!starterCommand("network", form.networkFields())) return
        // The access point password is copied into the form and saved only when it shares the
        // module password and that password is non-empty; an empty one leaves the stored value
        // alone.
        if (form.apSame && form.password.isNotEmpty()) {
            _state.value = _state.value.copy(
                connectForm = _state.value.connectForm.copy(apPassword = form.password)
            )
            savePassportSecrets(apPassword = form.password)
        }
        starterFinish(form)
    }

    /**
     * Waits for the module after the network settings were sent and
     * reports where it ended up. A found address counts only once the
     * module answers there.
     */
    private suspend fun starterFinish(form: StarterForm) {
        val host = form.host.trim()
        // An empty or non-numeric port such as "x" falls back to 80.
        val port = form.net.port.toIntOrNull() ?: 80
        // The board comes from the starter state first, then from the connected module, else it is
        // empty.
        val board = _state.value.starter.board?.board ?: _state.value.module?.board ?: ""
        // Only code 2 takes the access point branch below, so an unknown code such as 5 is
        // labelled access point only yet still goes through the network search.
        val networkLine = when (form.net.netmode) {
            0 -> "Wi-Fi"
            1 -> "Ethernet"
            3 -> "Ethernet + Wi-Fi"
            else -> "Access point only"
        }
        if (form.net.netmode == 2) {
            // Access point: the module comes back to its own network.
            starterProgress("The module is restarting…")
            // The address is reported only when the reconnect succeeds; otherwise a note takes its
            // place.
            val back = starterReconnect()
            starterDone(StarterDone(
                board = board,
                hostname = host,
                ip = if (back) "192.168.0.1" else null,
                port = port,
                networkLine = networkLine,
                note = if (back) null else
                    "The module did not come back yet. Connect again from the site list."
            ))
            return
        }
        // The module joins its new network: the phone has to find it —
        // by name first, then by the static IP it was given.
        dropLink(releaseAp = true)
        starterProgress("The module is joining the network. Looking for $host.local…")
        delay(8_000)   // give it a head start over the probing
        // Probing runs for 90 s after the 8 s head start. One pass can take up to 6 s for the
        // lookup, plus the answer checks and a 2 s pause, so the last pass may end after the
        // deadline.
        val deadline = System.currentTimeMillis() + 90_000L
        var found: Pair<String, Int>? = null
        while (found == null && System.currentTimeMillis() < deadline) {
            val lookup = finder.find(host, timeoutMs = 6_000L)
            // A name lookup counts only when the module answers at that address, so a stale entry
            // is skipped.
            if (lookup != null && answers(lookup.ip, lookup.port)) {
                found = lookup.ip to lookup.port
                break
            }
            // The static fallback uses the form's port, not a port from a lookup.
            if (form.net.staticAddress && answers(form.net.ip, port)) {
                found = form.net.ip to port
                break
            }
            delay(2_000)
        }
        // A found address must still open; if it does not, control falls through to the not-found
        // report.
        if (found != null && openAt(found.first, found.second)) {
            starterDone(StarterDone(board, host, found.first, found.second, networkLine))
            return
        }
        // Not found: tell the user the phone has to be on the module's network.
        _state.value = _state.value.copy(joinNetwork = null)
        starterDone(
            StarterDone(
                board = board,
                hostname = host,
                ip = form.net.ip.takeIf { form.net.staticAddress },
                port = port,
                networkLine = networkLine,
                note = "The module did not show up on this phone's network. The phone has to be on " +
                    "the same network as the module. If the module could not join, its access point " +
                    "comes back within a minute — connect to it again and check the network."
            )
        )
    }
}
