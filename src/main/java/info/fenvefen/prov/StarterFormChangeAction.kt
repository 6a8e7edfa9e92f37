/*
 * Takes a StarterForm and hands that same reference, with no checks, to the view model's
 * starterFormChange.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProvisioningViewModel
import info.fenvefen.prov.provisioning.StarterForm

internal class StarterFormChangeAction(private val viewModel: ProvisioningViewModel) : (StarterForm) -> Unit {
    override fun invoke(form: StarterForm) { viewModel.starterFormChange(form) }
}
