/*
 * One-string function object passing its argument unchanged to the view model's starterSetSite.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class StarterSetSiteAction(private val viewModel: ProvisioningViewModel) : (String) -> Unit {
    override fun invoke(site: String) { viewModel.starterSetSite(site) }
}
