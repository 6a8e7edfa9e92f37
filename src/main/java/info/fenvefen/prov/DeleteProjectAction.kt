/*
 * One-string function object passing its argument unchanged to the view model's deleteProject.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class DeleteProjectAction(private val viewModel: ProvisioningViewModel) : (String) -> Unit {
    override fun invoke(project: String) { viewModel.deleteProject(project) }
}
