/*
 * Groups the callbacks a starter screen invokes into one immutable value, so they can be passed
 * around together instead of as separate lambdas.
 */
package info.fenvefen.prov.ui

import info.fenvefen.prov.provisioning.StarterForm

/**
 * Being a data class, equality compares each lambda by reference, so recreating any lambda
 * produces an unequal instance.
 */
data class StarterActions(
    val openSetup: () -> Unit,
    val refresh: () -> Unit,
    val formChange: (StarterForm) -> Unit,
    val next: () -> Unit,
    val back: () -> Unit,
    val rescan: () -> Unit,
    val pickFirmware: () -> Unit,
    val uploadFirmware: () -> Unit,
    val cancelFirmware: () -> Unit,
    val setSite: (String) -> Unit,
    val closeDone: () -> Unit,
)
