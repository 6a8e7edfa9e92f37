/*
 * Zero-argument function object; invoke only calls the view model's starterBack.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class StarterBackAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.starterBack() }
}
