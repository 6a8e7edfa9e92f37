/*
 * Reads a user-picked firmware file through the content resolver and returns its display name with
 * its bytes. runCatching turns any exception into a failed Result.
 */
package info.fenvefen.prov.provisioning

import android.net.Uri
import android.provider.OpenableColumns
import info.fenvefen.prov.starter.Firmware

import java.io.ByteArrayOutputStream


fun pickFirmware(model: ProvisioningViewModel, uri: Uri): Result<Pair<String?, ByteArray>> = runCatching {
    val resolver = model.app.contentResolver
    // The name is null when the provider returns no row.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    // A null stream from openInputStream becomes a failure through error.
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        // Reads in 64 KiB chunks, and the chunk that crosses 8 MiB is kept whole, so up to 8 MiB
        // plus 64 KiB can be returned.
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
            // Stop reading once more than 8 MiB has been collected
            if (total > Firmware.MAX_SIZE) break
        }
        out.toByteArray()
    } ?: error("The file could not be opened")
    name to bytes
}
