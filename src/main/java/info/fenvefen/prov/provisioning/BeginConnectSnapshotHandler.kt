/*
 * Passes each received JSON object straight to the view model's onSnapshot callback.
 */
package info.fenvefen.prov.provisioning

import kotlinx.serialization.json.JsonObject

internal class BeginConnectSnapshotHandler(private val receiver: ProvisioningViewModel) : (JsonObject) -> Unit {
    override fun invoke(frame: JsonObject) { receiver.onSnapshot(frame) }
}
