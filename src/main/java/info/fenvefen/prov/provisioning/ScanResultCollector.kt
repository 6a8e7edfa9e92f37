/*
 * Pushes each scanned module list into the view model's state.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.wifi.FoundModule

import kotlinx.coroutines.flow.FlowCollector

internal class ScanResultCollector(private val model: ProvisioningViewModel) :
    FlowCollector<List<FoundModule>> {
    override suspend fun emit(value: List<FoundModule>) {
        // Replaces the whole list; copy keeps every other field unchanged.
        model._state.value = model._state.value.copy(modules = value)
    }
}
