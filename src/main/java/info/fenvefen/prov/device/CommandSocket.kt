/*
 * Keeps one OkHttp WebSocket to the controller and uses it for both request/response commands and
 * pushed state events. The send methods build a JSON frame with an "action" field and register a
 * CompletableDeferred in waiters under the expected reply key. They then suspend until dispatch
 * sees that key at the root of an incoming frame, the timeout expires, or a socket failure fails
 * every pending waiter. Every incoming frame is posted to the snapshot or delta callback on the main
 * thread before waiters are checked, and the send paths open the connection lazily.
 */
package info.fenvefen.prov.device

import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.net.InetAddress
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import okhttp3.Credentials
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The **single** socket to the controller. While no gateway exists the controller's
 * access point is reachable at `ws://192.168.0.1:80/ws` (see [apUrl]).
 *
 * Two jobs over one channel:
 * 1. commands — request/response (the answer is the first frame with the expected
 *    key at the root).
 * 2. events — frames carrying a known state key (see `STATE_KEYS`) and full
 *    snapshots, delivered through [onDelta] and [onSnapshot] on the main thread, where the
 *    rest of the app's state is written.
 */
class CommandSocket(
    private val url: String,
    private val credentials: DeviceCredentials,
    network: Network? = null,
) {
    /**
     * Null means no tracked connection; connect, close and the listener callbacks set and clear
     * it.
     */
    private var socket: WebSocket? = null
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .pingInterval(0, TimeUnit.SECONDS)
        .apply {
            // When a Network is given, both sockets and DNS lookups are bound to it, so traffic
            // goes over that network rather than the system default.
            if (network != null) {
                socketFactory(network.socketFactory)
                dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        network.getAllByName(hostname).toList()
                })
            }
        }
        .build()

    /** Keys we are waiting for from requests. Only root-level keys count. */
    private val waiters = mutableMapOf<String, CompletableDeferred<JsonObject>>()

    private val main = Handler(Looper.getMainLooper())

    /** Event from the controller (a frame with a known state key). */
    var onDelta: ((JsonObject) -> Unit)? = null

    /** Full snapshot (`date` plus `net` or `termo`). */
    var onSnapshot: ((JsonObject) -> Unit)? = null

    /** Open the connection (idempotent). */
    fun connect() {
        // The early return keeps a second call from opening another socket while one is tracked.
        if (socket != null) return
        val request = Request.Builder()
            .url(url)
            .header("Authorization", Credentials.basic(credentials.user, credentials.password))
            .build()
        // Listener callbacks run on OkHttp's threads while callers run elsewhere, so both sides
        // lock waiters.
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = dispatch(text)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "сокет отвалился: ${t.message}")
                // Failing every pending waiter makes suspended send calls return at once with this
                // cause instead of waiting for their timeout.
                failAll(t)
                // A socket that close() has already let go of leaves a newer one alone.
                if (socket === webSocket) socket = null
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (socket === webSocket) socket = null
            }
        })
    }

    fun close() {
        // 1000 is the normal-closure status; clearing the field immediately lets the next connect
        // open a fresh socket without waiting for onClosed.
        socket?.close(1000, null)
        socket = null
    }

    /** State request (`Rtermo`); the answer arrives as an ordinary incoming frame. */
    fun requestState() {
        if (socket == null) connect()
        // Nothing is awaited here; the reply reaches onSnapshot or onDelta through dispatch.
        socket?.send("{\"action\":\"Rtermo\"}")
    }

    private fun dispatch(text: String) {
        if (!text.contains("\"net\"")) Log.i(TAG, "<- $text")
        // Text that does not parse, or parses to something other than an object, is dropped
        // without notice.
        val json = runCatching { AllParser.json.parseToJsonElement(text).jsonObject }
            .getOrNull() ?: return
        // The full snapshot is recognized by the presence of `date` plus a
        // `net` or `termo` block.
        if ("date" in json && ("net" in json || "termo" in json)) {
            // A frame with "date" and "termo" counts as a snapshot even if it also has "lock", so
            // it never reaches onDelta.
            main.post { onSnapshot?.invoke(json) }
        } else if (json.keys.any { it in STATE_KEYS }) {
            // Everything else with a known device state is a delta.
            main.post { onDelta?.invoke(json) }
        }
        // Waiters are checked for every parsed frame, including snapshots and deltas. A frame with
        // the keys "lock" and "hostupd" both fires onDelta and completes the "hostupd" waiter.
        // Each matched waiter is removed, so it completes once.
        synchronized(waiters) {
            for (key in json.keys) waiters.remove(key)?.complete(json)
        }
    }

    private fun failAll(cause: Throwable) {
        synchronized(waiters) {
            waiters.values.forEach { it.completeExceptionally(cause) }
            waiters.clear()
        }
    }

    /**
     * Send the command and wait for the answer: the first frame that has the expected
     * name — either explicit [ackKey], or [action] — as a root key.
     */
    suspend fun send(
        action: String,
        ackKey: String = action,
        timeoutMs: Long = 5_000,
        build: MutableMap<String, String>.() -> Unit = {},
    ): Result<JsonObject> {
        if (socket == null) connect()
        // The caller's lambda fills a fresh map; setHost, for example, produces
        // {"action":"hostupd","host":…}.
        val params = buildMap(build)
        val frame = buildJsonObject {
            put("action", action)
            for ((k, v) in params) put(k, JsonPrimitive(v))
        }
        return sendFrame(frame, ackKey, timeoutMs)
    }

    /** Frame with arbitrary JSON arguments, where flat string params are not enough. */
    suspend fun sendObject(
        action: String,
        payload: JsonObject,
        ackKey: String = action,
        timeoutMs: Long = 5_000,
    ): Result<JsonObject> {
        if (socket == null) connect()
        val frame = buildJsonObject {
            put("action", action)
            // Payload entries are copied to the root beside "action" and keep their JSON types.
            for ((k, v) in payload) put(k, v)
        }
        return sendFrame(frame, ackKey, timeoutMs)
    }

    private suspend fun sendFrame(
        frame: JsonObject,
        ackKey: String,
        timeoutMs: Long,
    ): Result<JsonObject> {
        val ws = socket ?: return Result.failure(IllegalStateException("Socket is not connected"))
        val ack = CompletableDeferred<JsonObject>()
        // The waiter is registered before sending, so a fast reply cannot arrive before it exists.
        synchronized(waiters) { waiters[ackKey] = ack }
        // Frames that carry credentials are not logged in full.
        val shown = if (ackKey == "passupd" || ackKey == "network") "{\"action\":\"$ackKey\", …}" else frame.toString()
        Log.i(TAG, "-> $shown")
        // OkHttp returns false when the socket is closing or its outgoing buffer is full; the
        // waiter is then withdrawn so it does not linger.
        if (!ws.send(frame.toString())) {
            synchronized(waiters) { waiters.remove(ackKey) }
            return Result.failure(IllegalStateException("Frame could not be queued for sending"))
        }
        return try {
            Result.success(withTimeout(timeoutMs) { ack.await() })
        } catch (e: TimeoutCancellationException) {
            // Removing the waiter on timeout keeps a late reply from completing an abandoned
            // deferred.
            synchronized(waiters) { waiters.remove(ackKey) }
            Result.failure(NoAckException(ackKey))
        } catch (e: CancellationException) {
            // The caller was cancelled: its waiter goes, and the cancellation goes on up.
            synchronized(waiters) { waiters.remove(ackKey) }
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * The reply is recognised by the root key "searching".
     */
    suspend fun blink() = send("searching")

    suspend fun setHost(host: String) = send("hostupd") { put("host", host) }

    companion object {
        private const val TAG = "CommandSocket"

        /**
         * A frame containing any of these root keys, without qualifying as a snapshot, is
         * delivered as a delta.
         */
        private val STATE_KEYS = setOf("lock", "siren", "magnet", "emer", "fire", "alarm", "fault")

        /** AP address: 192.168.0.1 unless set otherwise (see [DeviceApi.apAddress]). */
        fun apUrl(port: Int = 80) = "ws://${DeviceApi.apAddress(port)}/ws"
    }
}
