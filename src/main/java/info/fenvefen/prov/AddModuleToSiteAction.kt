/*
 * Two-string function object passing both arguments, order unchanged, to the view model's
 * addModuleToSite.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class AddModuleToSiteAction(private val viewModel: ProvisioningViewModel) : (String, String) -> Unit {
    override fun invoke(bssid: String, ssid: String) { viewModel.addModuleToSite(bssid, ssid) }
}
