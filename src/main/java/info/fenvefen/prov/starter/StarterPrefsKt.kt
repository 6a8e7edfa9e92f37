/*
 * Normalizes user-entered site addresses and builds documentation links from the firmware's doc
 * field, falling back to the default site and a per-board products path when values are empty.
 */
@file:JvmName("StarterPrefsKt")

package info.fenvefen.prov.starter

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
