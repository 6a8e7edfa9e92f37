/*
 * Zero-argument function object; invoke only calls the view model's openNews.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class OpenNewsAction(private val viewModel: ProvisioningViewModel) : () -> Unit {
    override fun invoke() { viewModel.openNews() }
}
