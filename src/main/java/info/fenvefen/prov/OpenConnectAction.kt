/*
 * Takes a FoundModule and passes that same reference to the view model's openConnect, returning
 * Unit.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel
import info.fenvefen.prov.wifi.FoundModule

internal class OpenConnectAction(private val viewModel: ProvisioningViewModel) : (FoundModule) -> Unit {
    override fun invoke(module: FoundModule) { viewModel.openConnect(module) }
}
