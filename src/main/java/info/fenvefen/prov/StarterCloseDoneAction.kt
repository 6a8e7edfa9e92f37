/*
 * Zero-argument function object; invoke only calls the view model's starterCloseDone.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class StarterCloseDoneAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.starterCloseDone() }
}
