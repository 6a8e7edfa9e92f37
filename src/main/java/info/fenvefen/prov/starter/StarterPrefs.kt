/*
 * Stores and reads the site address in app-private shared preferences. Values are normalized on
 * write, and any missing or blank stored value reads back as DEFAULT_SITE.
 * Normalizes user-entered site addresses and builds documentation links from the firmware's doc
 * field, falling back to the default site and a per-board products path when values are empty.
 */
package info.fenvefen.prov.starter

import android.content.Context
import android.content.SharedPreferences

/** Phone-side preferences: the site to resolve docs links against. */
object StarterPrefs {
    private const val PREFS = "starter"
    private const val KEY_SITE = "site"
    const val DEFAULT_SITE = "https://site.example"

    /**
     * An empty setSite input stores "", which then reads back as DEFAULT_SITE.
     */
    fun site(context: Context): String =
        prefs(context).getString(KEY_SITE, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SITE

    fun setSite(context: Context, value: String) {
        prefs(context).edit().putString(KEY_SITE, normalizeSite(value)).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

/** Trim, drop trailing slashes, and restore the scheme if the user omitted it. */
fun normalizeSite(value: String): String {
    var s = value.trim().trimEnd('/')
    if (s.isEmpty()) return ""
    if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
    return s
}

/**
 * Resolve the firmware's `doc` path against the site origin. Of a full URL only the
 * path is taken; a missing `doc` falls back to `/products/<board>`.
 */
fun docUrl(site: String, doc: String, board: String): String {
    val origin = normalizeSite(site).ifEmpty { StarterPrefs.DEFAULT_SITE }
    var path = doc.trim()
    path = if (path.startsWith("http://") || path.startsWith("https://")) {
        path.substringAfter("://").let { if ('/' in it) "/" + it.substringAfter('/') else "" }
    } else if (path.isNotEmpty() && !path.startsWith("/")) {
        "/$path"
    } else {
        path
    }
    if (path.isEmpty()) path = "/products/${board.trim()}"
    return "$origin$path"
}
