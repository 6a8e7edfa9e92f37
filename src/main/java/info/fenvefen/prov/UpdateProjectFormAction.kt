/*
 * Takes a ProjectForm and hands that same reference, with no checks, to the view model's
 * updateProjectForm.
 */
package info.fenvefen.prov

import info.fenvefen.prov.provisioning.ProjectForm
import info.fenvefen.prov.provisioning.ProvisioningViewModel

internal class UpdateProjectFormAction(private val viewModel: ProvisioningViewModel) : (ProjectForm) -> Unit {
    override fun invoke(form: ProjectForm) { viewModel.updateProjectForm(form) }
}
