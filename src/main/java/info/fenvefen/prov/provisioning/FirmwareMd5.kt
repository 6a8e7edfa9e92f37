/*
 * Computes the firmware image's MD5 string with the Firmware helper.
 */
package info.fenvefen.prov.provisioning

import info.fenvefen.prov.starter.Firmware

internal fun firmwareMd5(bytes: ByteArray): String = Firmware.md5(bytes)
