/*
 * Zero-argument function object; invoke only calls the view model's newProject.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class NewProjectAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.newProject() }
}
