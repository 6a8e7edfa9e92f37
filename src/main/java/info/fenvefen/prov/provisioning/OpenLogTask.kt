/*
 * Reads the system and event logs one after the other and puts both into state, using empty text
 * for whichever read failed.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.DeviceApi

internal class OpenLogTask(
    private val api: DeviceApi,
    private val model: ProvisioningViewModel,
) {
    suspend fun execute() {
        val system = api.getSystemLog()
        val audit = api.getEventLog()
        // An error shows only when both reads fail, worded from the event log's exception;
        // otherwise the previous message is kept.
        val failed = system.isFailure && audit.isFailure
        model._state.value = model._state.value.copy(
            systemLog = system.getOrNull().orEmpty(),
            eventLog = audit.getOrNull().orEmpty(),
            busy = false,
            message = if (failed) "Could not read the log: ${audit.exceptionOrNull()?.message ?: "no answer"}" else model._state.value.message,
        )
    }
}
