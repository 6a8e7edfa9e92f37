/*
 * Re-reads the module's full state into the view model, or sets an error message on failure,
 * without touching the board data.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.DeviceApi

internal suspend fun rescanStarter(client: DeviceApi, model: ProvisioningViewModel) {
    client.getAll()
        .onSuccess { model._state.value = model._state.value.copy(module = it) }
        .onFailure {
            model._state.value =
                model._state.value.copy(message = "The module did not respond: ${it.message}")
        }
}
