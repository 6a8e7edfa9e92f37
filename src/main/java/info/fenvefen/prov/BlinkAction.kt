/*
 * Zero-argument function object; invoke only calls the view model's blink.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class BlinkAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.blink() }
}
