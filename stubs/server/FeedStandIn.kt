/*
 * A plain stand-in for the app's news feed server: serves one feed JSON on 127.0.0.1 at
 * [FeedStandIn.PATH], in the shape promo/Catalog.kt parses: `{"version": N, "promo": [{"id",
 * "title", "text", "link", "image"}]}`. Its version and items may be changed while it runs, so a
 * test can make the feed newer than the one the app holds.
 */
package info.fenvefen.prov.stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** The feed server, on 127.0.0.1 at [fixedPort] (0 = any free port) once [start] is called. */
class FeedStandIn(
    /** Feed version; a higher one than the app has seen makes the news "unseen". */
    @Volatile var version: Int = 1,
    /** Feed items, served in this order. */
    @Volatile var items: List<Item> = listOf(
        Item("welcome", "Welcome", "Set up your first site and find its modules.", "https://feed.example/app/welcome"),
    ),
    private val fixedPort: Int = 0,
) {
    /** One feed item; [image] is left out of the JSON when empty. */
    data class Item(
        val id: String,
        val title: String,
        val text: String,
        val link: String,
        val image: String = "",
    )

    private var server: MockWebServer? = null

    /** How many times the feed has been fetched. */
    @Volatile var fetches: Int = 0
        private set

    /** The port the feed listens on (valid after [start]). */
    var port: Int = 0
        private set

    /** The feed's full URL, e.g. `http://127.0.0.1:PORT/app/feed.json`. */
    val url: String get() = "http://127.0.0.1:$port$PATH"

    /** Starts listening on 127.0.0.1; returns this. */
    fun start(): FeedStandIn {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method != "GET" || request.requestUrl?.encodedPath != PATH) {
                    return MockResponse().setResponseCode(404)
                }
                fetches++
                return MockResponse()
                    .setHeader("Content-Type", "application/json")
                    .setBody(body())
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), fixedPort)
        server = s
        port = s.port
        return this
    }

    /** Stops the feed server. */
    fun stop() {
        server?.shutdown()
        server = null
    }

    /** The feed JSON as served now. */
    fun body(): String {
        val promo = JSONArray()
        for (item in items) {
            val o = JSONObject()
                .put("id", item.id)
                .put("title", item.title)
                .put("text", item.text)
                .put("link", item.link)
            if (item.image.isNotEmpty()) o.put("image", item.image)
            promo.put(o)
        }
        return JSONObject().put("version", version).put("promo", promo).toString()
    }

    companion object {
        /** The path the feed is served at (the path of Catalog's feed URL). */
        const val PATH = "/app/feed.json"
    }
}
