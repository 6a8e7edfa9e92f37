/*
 * Zero-argument function object; each invoke only calls the view model's applyDelays.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class ApplyDelaysAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.applyDelays() }
}
