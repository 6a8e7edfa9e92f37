/*
 * Zero-argument function object; invoke only calls the view model's starterRescan.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class StarterRescanAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.starterRescan() }
}
