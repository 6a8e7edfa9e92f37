/*
 * Zero-argument function object; invoke only calls the view model's starterRefresh.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class StarterRefreshAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.starterRefresh() }
}
