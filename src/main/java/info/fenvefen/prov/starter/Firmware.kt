/*
 * Checks a picked file before it is uploaded as ESP32 firmware. It also derives the upload file
 * name, finds the board slug stamped inside the image, and computes an MD5 hex digest. All members
 * are stateless functions over the file's bytes or name, so they can be called in any order.
 */
package info.fenvefen.prov.starter

import java.security.MessageDigest

object Firmware {
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    const val MAX_SIZE = 8L * 1024 * 1024

    /** ESP32 image magic byte — anything else is not an application .bin. */
    const val ESP_MAGIC: Byte = 0xE9.toByte()

    /** Why this file cannot be firmware, or null when it looks fine. */
    fun problem(bytes: ByteArray): String? = when {
        // The checks run top to bottom, and the first that matches wins, so the magic byte is only
        // read once the size is known to be at least 1024.
        bytes.isEmpty() -> "The file is empty."
        bytes.size < 1024 -> "The file is too small to be firmware (${bytes.size} bytes)."
        // Reported in whole KB, so 9,437,184 bytes shows as 9216 KB.
        bytes.size > MAX_SIZE -> "The file is too large for the module (${bytes.size / 1024} KB)."
        bytes[0] != ESP_MAGIC ->
            "This is not an ESP32 application image. Pick the .bin that Arduino IDE exports " +
                "with Sketch → Export Compiled Binary — not the bootloader, partitions or " +
                "merged image."
        else -> null
    }

    /** What to upload a picked file as: its last path segment, or "firmware.bin" when that
     *  does not end in .bin. */
    fun uploadName(displayName: String?): String {
        // "docs/app.BIN" keeps "app.BIN", since the suffix test ignores case. "image" and a null
        // name both become "firmware.bin".
        var name = displayName?.substringAfterLast('/')?.trim().orEmpty()
        if (!name.endsWith(".bin", ignoreCase = true)) name = "firmware.bin"
        return name
    }

    /** The board an application image was built for, read from its `FENVEFEN_BOARD=<slug>;`
     *  stamp; null when no valid stamp is found. */
    fun boardLabel(bytes: ByteArray): String? {
        val key = "FENVEFEN_BOARD=".toByteArray(Charsets.US_ASCII)
        var i = 0
        // A plain byte-by-byte scan: on the first mismatching byte the start moves forward one
        // position and matching begins again.
        outer@ while (i <= bytes.size - key.size) {
            for (j in key.indices) if (bytes[i + j] != key[j]) { i++; continue@outer }
            val start = i + key.size
            // The terminating ';' must appear within 32 bytes after the key.
            // "FENVEFEN_BOARD=C3_mini;" yields "c3_mini".
            val end = (start until minOf(bytes.size, start + 32)).firstOrNull { bytes[it] == ';'.code.toByte() }
            if (end != null && end != start) {
                val v = String(bytes, start, end - start, Charsets.US_ASCII)
                if (v.all { it.isLetterOrDigit() || it == '_' }) return v.lowercase()
            }
            // An empty, unterminated or invalid value does not stop the search. Scanning resumes
            // just past the key.
            i = start
        }
        return null
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 32 characters.
     */
    fun md5(bytes: ByteArray): String = MessageDigest.getInstance("MD5")
        .digest(bytes).joinToString("") { "%02x".format(it) }
}
