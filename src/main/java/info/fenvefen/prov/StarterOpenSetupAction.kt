/*
 * Zero-argument function object; invoke only calls the view model's starterOpenSetup.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class StarterOpenSetupAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.starterOpenSetup() }
}
