/*
 * Zero-argument function object whose invoke only calls the view model's starterFirmwareUpload.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class StarterFirmwareUploadAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.starterFirmwareUpload() }
}
