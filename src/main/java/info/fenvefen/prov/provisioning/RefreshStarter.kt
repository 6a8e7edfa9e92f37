/*
 * Refreshes the module state from the device and, for a starter board, stores that board in the
 * starter state.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.DeviceApi

internal suspend fun refreshStarter(client: DeviceApi, model: ProvisioningViewModel) {
    client.getAll()
        .onSuccess { state ->
            model._state.value = model._state.value.copy(module = state)
            // A failed board request or a non-starter board leaves the starter state unchanged.
            val board = client.getBoard().getOrNull()?.takeIf { it.isStarter }
            if (board != null) model.updateStarter { it.copy(board = board) }
        }
        .onFailure {
            // Any getAll failure sets an error message instead.
            model._state.value =
                model._state.value.copy(message = "The module did not respond: ${it.message}")
        }
}
