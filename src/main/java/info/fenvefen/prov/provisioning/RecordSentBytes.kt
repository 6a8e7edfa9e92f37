/*
 * Records the count of OTA bytes sent; a null ota stays null.
 */
package info.fenvefen.prov.provisioning

internal fun recordSentBytes(model: ProvisioningViewModel, sent: Long) {
    model.updateStarter { it.copy(ota = it.ota?.copy(sent = sent)) }
}
