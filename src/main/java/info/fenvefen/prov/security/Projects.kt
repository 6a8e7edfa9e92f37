/*
 * Keeps every project as one Vault-encrypted JSON array in a single private preferences entry,
 * with no in-memory cache. Each read decrypts, parses and sorts the whole list, and each change
 * reloads the list, edits it in memory and rewrites the entire array. `save` inserts or replaces
 * by id and always restamps `updatedAt`. `remove` drops the project and then calls
 * `Passports.clearProject` with the same id.
 */
package info.fenvefen.prov.security

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Projects are named workspaces holding an address, Wi-Fi and server
 * credentials and a free note. The address / server host / signed-in user
 * may be empty.
 *
 * Persisted as one JSON array, encrypted by Vault, in a single preferences blob.
 * Removing a project also clears its links in Passports.
 */
object Projects {

    private const val PREFS = "projects"
    private const val KEY_BLOB = "blob"

    /**
     * `updatedAt` defaults to the creation time, but `save` overwrites it with the time of saving.
     */
    data class Project(
        val id: String,
        val title: String,
        val address: String = "",
        val wifiSsid: String = "",
        val wifiPassword: String = "",
        val serverHost: String = "",
        val serverPort: Int = 80,
        val user: String = "",
        val password: String = "",
        val note: String = "",
        val updatedAt: Long = System.currentTimeMillis(),
    )

    /**
     * Uses the application context, so callers passing any context share the same preferences
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun newId(): String = UUID.randomUUID().toString()

    fun load(context: Context): List<Project> {
        /**
         * Returns an empty list when nothing is stored yet or when `Vault.decrypt` gives null. The
         * next `save` then writes a fresh array over the old blob.
         */
        val blob = prefs(context).getString(KEY_BLOB, null) ?: return emptyList()
        val json = Vault.decrypt(blob) ?: return emptyList()
        /**
         * Newest first: a project saved at 200 comes before one saved at 100.
         */
        return parse(json).sortedByDescending { it.updatedAt }
    }

    fun find(context: Context, id: String?): Project? {
        // A null or empty id returns null without reading storage.
        if (id.isNullOrEmpty()) return null
        return load(context).firstOrNull { it.id == id }
    }

    fun save(context: Context, project: Project) {
        val all = load(context).toMutableList()
        // Only the first entry with a matching id is replaced. An unknown id is appended instead.
        val idx = all.indexOfFirst { it.id == project.id }
        val stamped = project.copy(updatedAt = System.currentTimeMillis())
        if (idx >= 0) all[idx] = stamped else all.add(stamped)
        write(context, all)
    }

    fun remove(context: Context, id: String) {
        // `filterNot` drops every entry carrying this id, not just the first.
        write(context, load(context).filterNot { it.id == id })
        // Clean up any passport links this project had
        Passports.clearProject(context, id)
    }

    private fun write(context: Context, projects: List<Project>) {
        val arr = JSONArray()
        for (p in projects) {
            arr.put(
                JSONObject()
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("addr", p.address)
                    .put("ssid", p.wifiSsid)
                    .put("wpa", p.wifiPassword)
                    .put("host", p.serverHost)
                    .put("port", p.serverPort)
                    .put("user", p.user)
                    .put("pass", p.password)
                    .put("note", p.note)
                    .put("at", p.updatedAt)
            )
        }
        // `apply` updates the in-memory preferences at once and writes to disk in the background,
        // so a `load` right after sees the change.
        prefs(context).edit().putString(KEY_BLOB, Vault.encrypt(arr.toString())).apply()
    }

    /**
     * Any malformed element makes the whole list come back empty, not just that entry.
     */
    private fun parse(plain: String): List<Project> = try {
        val arr = JSONArray(plain)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing keys become "", port falls back to 80, and a missing timestamp becomes 0,
            // which sorts last.
            Project(
                id = o.optString("id"),
                title = o.optString("title"),
                address = o.optString("addr"),
                wifiSsid = o.optString("ssid"),
                wifiPassword = o.optString("wpa"),
                serverHost = o.optString("host"),
                serverPort = o.optInt("port", 80),
                user = o.optString("user"),
                password = o.optString("pass"),
                note = o.optString("note"),
                updatedAt = o.optLong("at"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
