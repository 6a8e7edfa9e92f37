/*
 * Zero-argument function object; invoke only calls the view model's disconnect.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class DisconnectAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.disconnect() }
}
