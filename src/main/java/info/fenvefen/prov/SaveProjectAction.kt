/*
 * Zero-argument function object; invoke only calls the view model's saveProject.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class SaveProjectAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.saveProject() }
}
