/*
 * One-string function object handing its argument straight to the view model's
 * removeModuleFromSite.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class RemoveModuleFromSiteAction(private val viewModel: ProvisioningViewModel) : (String) -> Unit {
    override fun invoke(module: String) { viewModel.removeModuleFromSite(module) }
}
