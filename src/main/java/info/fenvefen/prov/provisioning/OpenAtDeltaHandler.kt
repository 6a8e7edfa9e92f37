/*
 * Passes each received JSON object straight to the view model's onDelta callback.
 */
package info.fenvefen.prov.provisioning

import kotlinx.serialization.json.JsonObject

internal class OpenAtDeltaHandler(private val receiver: ProvisioningViewModel) : (JsonObject) -> Unit {
    override fun invoke(frame: JsonObject) { receiver.onDelta(frame) }
}
