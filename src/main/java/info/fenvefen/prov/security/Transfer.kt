/*
 * Turns a list of `Passports.Entry` into one pasteable string and back, guarded by a short code.
 * `pack` serializes the entries to JSON and derives an AES key from the code with PBKDF2 over a
 * fresh salt. It then seals the JSON with AES-GCM under a fresh IV and emits prefix plus base64 of
 * salt, IV and ciphertext. `unpack` reverses this by splitting the bytes at fixed offsets and
 * deriving the same key. `newCode` produces codes and `looksLikeRecord` lets callers spot pasted
 * records before asking for one.
 */
package info.fenvefen.prov.security

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypted "transfer record": packs passports into ONE copyable string,
 * protected by a short 6-character code.
 *
 *   FENVEFEN-PASSPORT-1:<base64( salt16 ‖ iv12 ‖ AES-GCM ciphertext+tag )>
 *
 * Key = PBKDF2-HMAC-SHA256( uppercased code, salt, 200k iterations ).
 */
object Transfer {

    private const val PREFIX = "FENVEFEN-PASSPORT-1:"
    private const val ITERATIONS = 200_000
    private const val KEY_BITS = 256
    /**
     * Six symbols from a 32-letter alphabet give 32^6 = 1,073,741,824 possible codes.
     */
    private const val CODE_LENGTH = 6

    // 32-symbol alphabet without 0/O/1/I so codes stay readable
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun newCode(): String {
        val rnd = SecureRandom()
        // `nextInt(32)` picks each symbol uniformly from the alphabet.
        return (1..CODE_LENGTH).map { ALPHABET[rnd.nextInt(ALPHABET.length)] }.joinToString("")
    }

    /**
     * Leading whitespace from pasting is tolerated. Only the prefix is checked, not whether the
     * body decodes.
     */
    fun looksLikeRecord(text: String): Boolean = text.trim().startsWith(PREFIX)

    /**
     * Pack passports into one encrypted record guarded by [code].
     */
    fun pack(entries: List<Passports.Entry>, code: String): String {
        val plain = JSONArray().apply {
            for (e in entries) {
                put(
                    JSONObject()
                        .put("bssid", e.bssid).put("ssid", e.ssid)
                        .put("host", e.host).put("ap", e.apPassword)
                        .put("user", e.user).put("pass", e.password)
                        .put("note", e.note).put("at", e.updatedAt)
                )
            }
        }.toString()

        // A new salt and IV on every call means the same entries and code produce a different
        // record each time. The 16- and 12-byte sizes must match the offsets in `decode`.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // `derive` uppercases the code, so "abc234" and "ABC234" yield the same key.
        cipher.init(Cipher.ENCRYPT_MODE, derive(code, salt), GCMParameterSpec(128, iv))
        // The output is the ciphertext followed by the 128-bit (16-byte) authentication tag.
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))

        // `NO_WRAP` keeps the record on a single line for copying.
        return PREFIX + Base64.encodeToString(salt + iv + sealed, Base64.NO_WRAP)
    }

    /**
     * Open a record with [code]. Returns null on malformed input or a wrong
     * code (GCM authentication failure).
     */
    fun unpack(blob: String, code: String): List<Passports.Entry>? {
        // Without the prefix, `substringAfter` returns the "" default, which leads to null.
        val body = blob.trim().substringAfter(PREFIX, "")
        if (body.isEmpty()) return null
        return decode(body, code)
    }

    private fun decode(payload: String, code: String): List<Passports.Entry>? = try {
        val raw = Base64.decode(payload, Base64.NO_WRAP)
        // Bytes 0–15 are the salt, 16–27 the IV, and the rest is ciphertext plus tag. A payload
        // under 28 bytes throws here and ends as null.
        val salt = raw.copyOfRange(0, 16)
        val iv = raw.copyOfRange(16, 28)
        val sealed = raw.copyOfRange(28, raw.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The code is trimmed and uppercased, so " abc234 " opens a record packed with "ABC234".
        cipher.init(Cipher.DECRYPT_MODE, derive(code.trim().uppercase(), salt), GCMParameterSpec(128, iv))
        // A wrong code or any altered byte fails GCM tag verification and throws, which the catch
        // turns into null.
        val plain = String(cipher.doFinal(sealed), Charsets.UTF_8)

        val arr = JSONArray(plain)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Passports.Entry(
                bssid = o.optString("bssid"),
                ssid = o.optString("ssid"),
                host = o.optString("host"),
                apPassword = o.optString("ap"),
                user = o.optString("user"),
                password = o.optString("pass"),
                note = o.optString("note"),
                updatedAt = o.optLong("at", System.currentTimeMillis()),
            )
        }
    } catch (e: Exception) {
        null
    }

    private fun derive(code: String, salt: ByteArray): SecretKeySpec {
        // Each call runs 200,000 PBKDF2 iterations for a 256-bit key, so `pack` and `unpack` are
        // deliberately slow.
        val spec = PBEKeySpec(code.uppercase().toCharArray(), salt, ITERATIONS, KEY_BITS)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(key, "AES")
    }
}
