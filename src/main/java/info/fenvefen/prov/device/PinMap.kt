/*
 * Groups the module's configured output and input pins into one value.
 */
package info.fenvefen.prov.device

data class PinMap(val outputs: List<OutputPin>, val inputs: List<InputPin>)
