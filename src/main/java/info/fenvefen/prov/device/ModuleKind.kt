/*
 * Lists the module variants, with UNKNOWN as the default kind in ModuleState.
 */
package info.fenvefen.prov.device

enum class ModuleKind { DOOR, TERMO, STARTER, UNKNOWN }
