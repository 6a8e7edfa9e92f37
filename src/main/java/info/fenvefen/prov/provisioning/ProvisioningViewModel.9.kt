/*
 * Keeps the provisioning screen's state in one StateFlow, and every action writes a new copy of
 * it. Starter firmware moves in two steps. A pick reads and checks the file and parks it as an
 * OtaState in the starter UI. An upload then sends those bytes with an MD5 and clears the OtaState
 * once it ends. Starter errors go through failStarter, which either keeps the current screen or
 * drops the link and returns to an earlier stage.
 */
package info.fenvefen.prov.provisioning

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import info.fenvefen.prov.device.DeviceApi
import info.fenvefen.prov.security.Passports
import info.fenvefen.prov.starter.Firmware
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProvisioningViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * A null client means no module connection, and starterFirmwareUpload then stops with an error
     * before launching anything.
     */
    private var api: DeviceApi? = null
    private var currentSsid: String? = null
    private var currentBssid: String? = null
    /**
     * expectRestart and restartNote are set just before an upload and cleared again only if that
     * upload fails.
     */
    private var expectRestart = false
    private var restartNote: String? = null

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * With linkLost the starter UI is rebuilt, and only its site survives; otherwise only busy,
     * the error and the starter step are cleared.
     */
    private fun failStarter(message: String, linkLost: Boolean) {
        if (linkLost) {
            // The link to the module is gone: leave the starter and go back to the search.
            dropLink(releaseAp = true)
            // The stage falls back to SEARCH when a project is selected and to PASSPORTS when none
            // is.
            _state.value = _state.value.copy(
                stage = if (_state.value.project != null) Stage.SEARCH else Stage.PASSPORTS,
                network = null, module = null,
                busy = false, error = message,
                starter = StarterUi(site = _state.value.starter.site)
            )
        } else {
            _state.value = _state.value.copy(busy = false, error = message)
            updateStarter { it.copy(step = null) }
        }
    }

    /**
     * Nothing is saved without a current BSSID, and a missing project is stored as an empty id.
     */
    private fun savePassportSecrets(user: String = "", password: String = "", apPassword: String = "") {
        val currentBssid = currentBssid ?: return
        val projectId = _state.value.project?.id ?: ""
        Passports.save(
            app,
            Passports.Entry(
                currentBssid, currentSsid, projectId, "starter",
                apPassword = apPassword, user = user, password = password
            )
        )
        reloadProjects()
        refreshPassportView()
    }

    fun starterFirmwarePicked(uri: Uri) {
        viewModelScope.launch {
            // The read runs on the IO dispatcher, and runCatching turns any failure into the error
            // message, including a null stream, which is raised as FileNotFoundException.
            val picked = withContext(Dispatchers.IO) {
                runCatching {
                    val bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw FileNotFoundException(uri.toString())
                    uri.lastPathSegment.orEmpty() to bytes
                }
            }
            val e = picked.exceptionOrNull()
            if (e != null) {
                _state.value = _state.value.copy(error = "Could not read the file: " + e.message)
                return@launch
            }
            val (name, bytes) = picked.getOrThrow()
            // A non-null result from Firmware.problem is shown as the error, and the file is
            // dropped.
            val problem = Firmware.problem(bytes)
            if (problem != null) {
                _state.value = _state.value.copy(error = problem)
                return@launch
            }
            // The board comes from the starter's board first, then from the module's; if both are
            // absent it is empty, and the label check below is skipped.
            val board = _state.value.starter.board?.board ?: _state.value.module?.board ?: ""
            val label = withContext(Dispatchers.Default) { Firmware.boardLabel(bytes) }
            // A labelled image must match the board it is going to.
            if (label != null && board.isNotEmpty()) {
                // The label is compared with the lowercased board, so board "XY1" matches label
                // "xy1" but not "xy2".
                if (label != board.lowercase(Locale.ROOT)) {
                    _state.value = _state.value.copy(
                        error = "This firmware is built for " + label.uppercase(Locale.ROOT) +
                            ", and this board is " + board.uppercase(Locale.ROOT) +
                            " \u2014 the module would refuse it."
                    )
                    return@launch
                }
            }
            updateStarter { ui ->
                val ota = OtaState(
                    fileName = Firmware.uploadName(name),
                    size = bytes.size.toLong(),
                    bytes = bytes,
                    warning = if (label == null)
                        "The image has no FENVEFEN_BOARD label, so it cannot be checked against this board. A sketch not built on the FENVEFEN core also has no automatic rollback."
                    else null
                )
                ui.copy(ota = ota)
            }
        }
    }

    fun starterFirmwareCancel() {
        updateStarter { it.copy(ota = null) }
    }

    fun starterFirmwareUpload() {
        // Without a picked image and its bytes, the call does nothing and shows no error.
        val ota = _state.value.starter.ota ?: return
        val bytes = ota.bytes ?: return
        val client = api
        if (client == null) {
            _state.value = _state.value.copy(error = "No connection to the module \u2014 reconnect and try again.")
            return
        }
        viewModelScope.launch {
            updateStarter { ui -> ui.copy(ota = ota.copy(sent = 0L, failed = false, uploading = true)) }
            _state.value = _state.value.copy(busy = true, error = null)
            // The digest is written as lowercase hex, two digits per byte, and passed with the
            // upload.
            val md5 = withContext(Dispatchers.Default) {
                MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            }
            // This flag is raised before the transfer starts.
            expectRestart = true
            restartNote = "Firmware accepted \u2014 the module is restarting with it. If it fails to start three times in a row, the module goes back to the previous firmware."
            var lastPercent = -1
            val result = client.uploadFirmware(ota.fileName, bytes, md5) { sent, total ->
                // Report progress only when the whole percentage changes.
                val percent = (100 * sent / total.coerceAtLeast(1L)).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    // Each progress update runs in its own coroutine and writes only the sent
                    // count. If ota has already been cleared, ui.ota? leaves it null.
                    viewModelScope.launch {
                        updateStarter { ui -> ui.copy(ota = ui.ota?.copy(sent = sent)) }
                    }
                }
            }
            result.onSuccess {
                // On success the restart note is shown through the error field.
                _state.value = _state.value.copy(busy = false, error = restartNote)
                updateStarter { ui -> ui.copy(ota = null) }
            }
            result.onFailure { e ->
                expectRestart = false
                restartNote = null
                _state.value = _state.value.copy(busy = false, error = e.message)
                updateStarter { ui -> ui.copy(ota = null) }
            }
        }
    }

    fun starterCloseDone() {
        // With a module still known, the card view comes back and done is cleared; with no module,
        // the link is closed instead.
        if (_state.value.module != null) {
            updateStarter { it.copy(view = StarterView.CARD, done = null) }
        } else {
            disconnect()
        }
    }
}
