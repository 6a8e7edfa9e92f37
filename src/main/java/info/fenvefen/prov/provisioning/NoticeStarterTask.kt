/*
 * Fetches the board and, only when it reports isStarter, stores that board as the starter's board;
 * a failed fetch or a non-starter board leaves state unchanged.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.device.DeviceApi

internal class NoticeStarterTask(
    private val api: DeviceApi,
    private val model: ProvisioningViewModel,
) {
    suspend fun execute() {
        api.getBoard().getOrNull()?.takeIf { it.isStarter }?.let { board ->
            model.updateStarter { it.copy(board = board) }
        }
    }
}
