/*
 * Keeps a promotional feed on the device: it downloads a JSON document at most once per interval,
 * stores it in app files, and caches each item's image under a directory named by the item id. The
 * `refresh` method is guarded by a single busy flag, so only one fetch or image retry runs at a
 * time. The `cached` method reads the stored file, or the bundled raw resource when no file exists
 * yet. Its items point at image files only once those files already exist. A version number in the
 * feed, compared with a stored seen version, drives `unseen` and `markSeen`.
 */
package info.fenvefen.prov.promo

import android.content.Context

import info.fenvefen.prov.R

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object Catalog {

    private const val FEED_URL = "https://feed.example/app/feed.json"
    const val NEWS_INTERVAL_MS = 15L * 60L * 1000L
    /**
     * Default minimum gap between feed downloads, six hours; the last success time is kept under
     * KEY_FETCHED.
     */
    const val FETCH_INTERVAL_MS = 6L * 60L * 60L * 1000L

    private const val PREFS = "catalog"
    private const val KEY_FETCHED = "fetched_at"
    private const val KEY_SEEN = "seen_version"
    private const val FEED_FILE = "feed.json"
    private const val IMAGE_DIR = "promo"

    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * Set while a refresh runs; a second concurrent call fails the compare-and-set and returns
     * false at once instead of waiting.
     */
    private val busy = AtomicBoolean(false)

    data class Item(
        val id: String,
        val title: String,
        val text: String,
        val link: String,
        val image: File?,
    )

    data class Feed(
        val version: Int,
        val items: List<Item>,
    )

    suspend fun refresh(context: Context, interval: Long = FETCH_INTERVAL_MS): Boolean =
        withContext(Dispatchers.IO) {
            if (!busy.compareAndSet(false, true)) return@withContext false
            try {
                fetch(context, interval)
            } finally {
                busy.set(false)
            }
        }

    private fun fetch(context: Context, interval: Long): Boolean {
        val now = System.currentTimeMillis()
        // Within the interval only retry images that are still missing
        if (now - prefs(context).getLong(KEY_FETCHED, 0L) < interval) {
            // Inside the interval no feed request is made, and the result only reports whether any
            // image is still absent after the retry.
            return missingImages(context)
        }
        return runCatching {
            val request = Request.Builder()
                .url(System.getProperty("fenvefen.feed") ?: FEED_URL)
                .build()
            val body = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                response.body?.string() ?: return false
            }
            // Validate before overwriting the stored feed
            parse(context, body)
            File(context.filesDir, FEED_FILE).writeText(body)
            // Image failures are absorbed inside cacheImage, so they never make the fetch report
            // false.
            for ((id, url) in images(body)) cacheImage(context, id, url)
            // The timestamp is written last; any exception earlier leaves the old time, so the
            // next call downloads again.
            prefs(context).edit().putLong(KEY_FETCHED, System.currentTimeMillis()).apply()
            true
        }.getOrDefault(false)
    }

    private fun missingImages(context: Context): Boolean {
        val file = File(context.filesDir, FEED_FILE)
        if (!file.exists()) return false
        val body = runCatching { file.readText() }.getOrNull() ?: return false
        val pairs = runCatching { images(body) }.getOrDefault(emptyList())
        val missing = pairs.filter { !imageFile(context, it.first).exists() }
        for ((id, url) in missing) cacheImage(context, id, url)
        // For example, with three missing images of which two download, this returns true.
        return missing.any { !imageFile(context, it.first).exists() }
    }

    fun cached(context: Context): Feed {
        val file = File(context.filesDir, FEED_FILE)
        // Falls back to the feed bundled with the app
        val body = when {
            // A stored file that exists but cannot be read gives null and so an empty feed, not
            // the bundled one.
            file.exists() -> runCatching { file.readText() }.getOrNull()
            else -> runCatching {
                context.resources.openRawResource(R.raw.feed)
                    .use { it.readBytes().decodeToString() }
            }.getOrNull()
        } ?: return Feed(0, emptyList())
        return runCatching { parse(context, body) }.getOrDefault(Feed(0, emptyList()))
    }

    fun unseen(context: Context): Boolean {
        val feed = cached(context)
        if (feed.items.isEmpty()) return false
        // With feed version 3 and stored seen version 2 this is true; after markSeen stores 3 it
        // becomes false.
        return feed.version > prefs(context).getInt(KEY_SEEN, 0)
    }

    fun markSeen(context: Context) {
        // Stores whichever version cached returns, including the bundled feed's version when
        // nothing was downloaded yet.
        prefs(context).edit().putInt(KEY_SEEN, cached(context).version).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Throws on malformed JSON, which fetch relies on; missing fields default to 0 or empty
     * strings.
     */
    private fun parse(context: Context, body: String): Feed {
        val json = JSONObject(body)
        val version = json.optInt("version", 0)
        val array = json.optJSONArray("promo") ?: return Feed(version, emptyList())
        val items = (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val id = obj.optString("id")
            // Items without an id are dropped, since the id names the image file.
            if (id.isEmpty()) return@mapNotNull null
            Item(
                id = id,
                title = obj.optString("title"),
                text = obj.optString("text"),
                link = obj.optString("link"),
                image = imageFile(context, id).takeIf { it.exists() },
            )
        }
        return Feed(version, items)
    }

    private fun images(body: String): List<Pair<String, String>> {
        val json = JSONObject(body)
        val array = json.optJSONArray("promo") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val id = obj.optString("id")
            val image = obj.optString("image")
            // An entry with an id but no image simply has no download.
            if (id.isEmpty() || image.isEmpty()) null else id to image
        }
    }

    private fun cacheImage(context: Context, id: String, url: String) {
        if (!url.startsWith("https://")) return
        val file = imageFile(context, id)
        // An existing file is never downloaded again, even if the feed later gives another URL for
        // the same id.
        if (file.exists()) return
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return
                val bytes = response.body?.bytes() ?: return
                // Skip oversized images
                if (bytes.size > 2_000_000) return
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
            }
        }
    }

    private fun imageFile(context: Context, id: String): File {
        // Keep only safe characters so the id cannot escape the image directory
        val safe = id.filter { it.isLetterOrDigit() || it == '-' }
        // For example, the id "a/b.1" becomes the file name "ab1".
        return File(File(context.filesDir, IMAGE_DIR), safe)
    }
}
