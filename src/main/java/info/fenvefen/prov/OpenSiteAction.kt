/*
 * Zero-argument function object; invoke only calls the view model's openSite.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class OpenSiteAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.openSite() }
}
