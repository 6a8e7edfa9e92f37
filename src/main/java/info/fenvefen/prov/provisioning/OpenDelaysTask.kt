/*
 * Loads the module's saved network settings and fills the door and buzzer delay form from them,
 * falling back to factory defaults when nothing can be read.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.AllParser
import info.fenvefen.prov.device.DeviceApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class OpenDelaysTask(
    private val api: DeviceApi,
    private val model: ProvisioningViewModel,
) {
    suspend fun execute() {
        val raw = api.getNetworkRaw().getOrNull()
        val saved = raw?.let {
            runCatching {
                // The reply may be a bare object or an array whose first element is the object;
                // any other shape or a parse error gives null.
                when (val t = AllParser.json.parseToJsonElement(it)) {
                    is JsonArray -> t.getOrNull(0) as? JsonObject
                    is JsonObject -> t
                    else -> null
                }
            }.getOrNull()
        }
        // A null saved object makes both fields show defaults, and the message warns that saving
        // would write them onto the module.
        model._state.value = model._state.value.copy(
            delaysForm = DelaysForm(
                tdoor = read(saved, "Tdoor", "6"),
                tbuzzer = read(saved, "Tbuzzer", "10"),
            ),
            busy = false,
            message = if (saved == null) "Could not read the current values — the fields show the factory defaults. Saving now would write these onto the module." else null,
        )
    }

    /**
     * A missing key, a non-primitive value or a blank string all give the fallback, so an absent
     * Tdoor shows 6.
     */
    private fun read(saved: JsonObject?, key: String, fallback: String) =
        (saved?.get(key) as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } ?: fallback
}
