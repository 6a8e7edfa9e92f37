/*
 * Zero-argument function object; invoke only calls the view model's probeSite.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class ProbeSiteAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.probeSite() }
}
