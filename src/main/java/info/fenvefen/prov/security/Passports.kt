/*
 * Keeps per-access-point records keyed by BSSID, compared ignoring case, as one JSON array that is
 * encrypted through Vault and stored under a single key in private shared preferences. Every
 * public call first reads and decrypts the whole list via load, and every change rewrites the
 * whole list via write, so each operation is a full read-modify-write cycle. A missing blob, a
 * failed decrypt or unparsable JSON all give an empty list.
 */
package info.fenvefen.prov.security

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved "passports": per-target settings remembered by Wi-Fi BSSID
 * (matched case-insensitively). Stored encrypted through [Vault].
 */
object Passports {

    private const val PREFS = "passports"
    private const val KEY_BLOB = "blob"

    /**
     * Empty strings mean "not given": save treats an empty field as a request to keep the stored
     * value.
     */
    data class Entry(
        val bssid: String,          // AP MAC - primary join key
        val ssid: String,
        val projectId: String = "", // optional - link the passport to a project
        val kind: String = "",
        val board: String = "",
        val host: String = "",
        val apPassword: String = "",
        val user: String = "",
        val password: String = "",
        val ip: String = "",
        val port: Int = 80,
        val note: String = "",
        val updatedAt: Long = System.currentTimeMillis(),
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(context: Context): List<Entry> {
        /**
         * With no blob stored yet, there are simply no records, so an empty list is returned
         * rather than an error.
         */
        val stored = prefs(context).getString(KEY_BLOB, null) ?: return emptyList()
        val plain = Vault.decrypt(stored) ?: return emptyList()
        return parse(plain)
    }

    fun save(context: Context, entry: Entry) {
        val all = load(context).toMutableList()
        // Gives -1 when no stored BSSID matches; for example, "AA:BB" matches a stored "aa:bb".
        val index = all.indexOfFirst { it.bssid.equals(entry.bssid, ignoreCase = true) }
        // A field the save didn't carry keeps the previous value (never cleared)
        val kept = if (index >= 0) {
            val old = all[index]
            // Only the listed string fields fall back to the old values; ssid, port and updatedAt
            // always come from the new entry, so saving with port 80 replaces a stored 8080.
            entry.copy(
                projectId = entry.projectId.ifEmpty { old.projectId },
                kind = entry.kind.ifEmpty { old.kind },
                board = entry.board.ifEmpty { old.board },
                host = entry.host.ifEmpty { old.host },
                apPassword = entry.apPassword.ifEmpty { old.apPassword },
                user = entry.user.ifEmpty { old.user },
                password = entry.password.ifEmpty { old.password },
                ip = entry.ip.ifEmpty { old.ip },
                note = entry.note.ifEmpty { old.note },
            )
        } else {
            entry
        }
        // A matched entry keeps its position in the list but takes the new entry's BSSID casing,
        // while an unknown BSSID is appended at the end.
        if (index >= 0) all[index] = kept else all.add(kept)
        write(context, all)
    }

    fun find(context: Context, bssid: String?): Entry? {
        // A null or empty BSSID returns null without reading storage.
        if (bssid.isNullOrEmpty()) return null
        return load(context).firstOrNull { it.bssid.equals(bssid, ignoreCase = true) }
    }

    fun forget(context: Context, bssid: String) {
        // Removes every matching entry; an unknown BSSID still rewrites the unchanged list.
        write(context, load(context).filterNot { it.bssid.equals(bssid, ignoreCase = true) })
    }

    /** Unlink every passport that points at the given project. */
    fun clearProject(context: Context, projectId: String) {
        val all = load(context)
        // Returning early when nothing is linked skips an encrypt and store that would change
        // nothing.
        if (all.none { it.projectId == projectId }) return
        write(context, all.map { if (it.projectId == projectId) it.copy(projectId = "") else it })
    }

    /** Passports labelled with a project. */
    fun ofProject(context: Context, projectId: String): List<Entry> =
        load(context).filter { it.projectId == projectId }

    /** Re-label a passport's project. */
    fun setProject(context: Context, bssid: String, projectId: String) {
        val all = load(context)
        // For an unknown BSSID it returns without writing, so no entry is created.
        if (all.none { it.bssid.equals(bssid, ignoreCase = true) }) return
        write(
            context,
            all.map { if (it.bssid.equals(bssid, ignoreCase = true)) it.copy(projectId = projectId) else it },
        )
    }

    /**
     * The short keys ("prj", "ap", "pass", "at") must match the ones parse reads back.
     */
    private fun write(context: Context, entries: List<Entry>) {
        val array = JSONArray()
        entries.forEach { e ->
            array.put(
                JSONObject()
                    .put("bssid", e.bssid).put("ssid", e.ssid)
                    .put("prj", e.projectId)
                    .put("kind", e.kind).put("board", e.board).put("host", e.host)
                    .put("ap", e.apPassword)
                    .put("user", e.user).put("pass", e.password)
                    .put("ip", e.ip).put("port", e.port)
                    .put("note", e.note).put("at", e.updatedAt),
            )
        }
        // apply writes to disk asynchronously, but later reads in the same process see the new
        // value through the in-memory SharedPreferences cache.
        prefs(context).edit().putString(KEY_BLOB, Vault.encrypt(array.toString())).apply()
    }

    /**
     * One malformed element empties the whole result; missing keys default to empty strings, port
     * 80 and updatedAt 0.
     */
    private fun parse(plain: String): List<Entry> = try {
        val array = JSONArray(plain)
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            Entry(
                bssid = o.optString("bssid"),
                ssid = o.optString("ssid"),
                projectId = o.optString("prj"),
                kind = o.optString("kind"),
                board = o.optString("board"),
                host = o.optString("host"),
                apPassword = o.optString("ap"),
                user = o.optString("user"),
                password = o.optString("pass"),
                ip = o.optString("ip"),
                port = o.optInt("port", 80),
                note = o.optString("note"),
                updatedAt = o.optLong("at"),
            )
        }
    } catch (_: Exception) {
        emptyList()
    }
}
