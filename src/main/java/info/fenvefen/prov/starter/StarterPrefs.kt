/*
 * Stores and reads the site address in app-private shared preferences. Values are normalized on
 * write, and any missing or blank stored value reads back as DEFAULT_SITE.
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
