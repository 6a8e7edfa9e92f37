/*
 * Zero-argument function object whose invoke only calls the view model's starterFirmwareCancel.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class StarterFirmwareCancelAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.starterFirmwareCancel() }
}
