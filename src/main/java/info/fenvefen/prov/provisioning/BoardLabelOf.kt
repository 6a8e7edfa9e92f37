/*
 * Returns the board label that Firmware reads from an image, or null.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.starter.Firmware

fun boardLabelOf(bytes: ByteArray): String? = Firmware.boardLabel(bytes)
