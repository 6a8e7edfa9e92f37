/*
 * Zero-argument function object; invoke only calls the view model's openProjects.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class OpenProjectsAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.openProjects() }
}
