/*
 * Asks the module over the command socket to blink and turns its JSON reply, or the failure, into
 * the status message on the view model's state.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.CommandSocket
import kotlinx.serialization.json.JsonPrimitive

internal class BlinkTask(
    private val socket: CommandSocket,
    private val model: ProvisioningViewModel,
) {
    suspend fun execute() {
        socket.blink().onSuccess { result ->
            val noLed = (result["error"] as? JsonPrimitive)?.content == "no_led"
            // searching = 0 means the module answered without blinking
            val missed = (result["searching"] as? JsonPrimitive)?.content == "0"
            model._state.value = model._state.value.copy(
                message = when {
                    noLed -> "This board has no LED to blink."
                    missed -> {
                        // The text field is preferred and error is the fallback; when neither is a
                        // primitive, the message ends right after the colon.
                        val text = ((result["text"] ?: result["error"]) as? JsonPrimitive)?.content
                        "The module did not blink: " + (text ?: "")
                    }
                    else -> "LED switched on"
                },
            )
        }.onFailure { e ->
            model._state.value = model._state.value.copy(message = e.message)
        }
    }
}
