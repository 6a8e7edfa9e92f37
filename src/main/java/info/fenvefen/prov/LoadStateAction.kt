/*
 * Zero-argument function object; invoke only calls the view model's loadState.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class LoadStateAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.loadState() }
}
