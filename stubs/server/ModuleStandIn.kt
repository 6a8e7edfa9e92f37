/*
 * A plain stand-in for a FENVEFEN module (a device): not the product's firmware, just a small
 * HTTP + WebSocket server on 127.0.0.1 (okhttp's mockwebserver) that speaks the protocol the way
 * the app's code uses it (device/DeviceApi.kt, device/CommandSocket.kt, device/AllParser.kt,
 * starter/BoardParser.kt, the view model). One instance is one module of a kind: "door",
 * "termo" (or "thermo") or "starter". It keeps its own state and answers every request from it:
 * Basic login, network, host name, pin map, delays, sensors, lock / magnet / siren, clock, both
 * logs, board facts and firmware. A restart (reboot, firmware, or a command that restarts) drops
 * every open connection and comes back on the same port a moment later.
 * Keys the app's code leaves unnamed (empty strings) are not decoded here: such a value is read
 * as "the entry under a key this stand-in does not name".
 */
package info.fenvefen.prov.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Credentials
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * One stand-in module of [kind] ("door", "termo"/"thermo" or "starter") named [host], served on
 * 127.0.0.1 at [fixedPort] (0 = any free port) once [start] is called.
 */
class ModuleStandIn(
    val kind: String,
    host: String = "door-1",
    private val fixedPort: Int = 0,
) {
    /** The module's own state; tests may read and change it (guarded by itself). */
    val state = State(kind, host)

    /** The port the module listens on (valid after [start]). */
    var port: Int = 0
        private set

    /** HTTP base URL, e.g. `http://127.0.0.1:PORT`. */
    val url: String get() = "http://127.0.0.1:$port"

    /** WebSocket URL, e.g. `ws://127.0.0.1:PORT/ws`. */
    val wsUrl: String get() = "ws://127.0.0.1:$port/ws"

    private val isDoor get() = kind == "door"
    private val isTermo get() = kind == "termo" || kind == "thermo"
    private val isStarter get() = kind == "starter"

    private var server: MockWebServer? = null
    private val serverLock = Any()
    private var stopped = false
    private val sockets = CopyOnWriteArraySet<WebSocket>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "module-$host-timer").apply { isDaemon = true }
    }
    private var relock: ScheduledFuture<*>? = null

    /** The state of the module; every field may be set by a test. */
    class State(kind: String, host: String) {
        var user = FACTORY_USER
        var pass = FACTORY_PASS
        var host = host
        /** The module's own access point: its SSID and password. */
        var apName = if (kind == "starter") "FENVEFEN-" + host.uppercase() else host
        var apPass = FACTORY_AP_PASS
        var id = "FV-" + Integer.toHexString(host.hashCode()).uppercase()
        var sv = "2.4.1"
        var board = if (kind == "starter") "s3_starter" else "esp32"
        var mac = "A4:CF:12:" + Integer.toHexString(host.hashCode() and 0xFFFFFF).padStart(6, '0')
            .uppercase().chunked(2).joinToString(":")
        var heap = 182_000

        // network
        var netmode = 2
        var port = 80
        var dhcp = 0
        var ssid = ""
        var password = ""
        var ip = ""
        var gw = ""
        var sn = ""
        var dns1 = ""
        var dns2 = ""
        var hasLan = false
        var rssi = -58
        var lteOn = false
        var apn = ""
        var scan = mutableListOf("HomeNet" to -55, "Office-2G" to -71)

        // door
        var lock = false
        var magnet = true
        var siren = false
        var emer = false
        var fire = false
        var alarm = false
        var fault = false
        var lockdown = false
        var tdoor = 6
        var tbuzzer = 10
        var outputs = if (kind == "door") mutableListOf(Out(4, true, false), Out(5, true, false))
        else mutableListOf()
        var inputs = if (kind == "door") mutableListOf(In(12, false, true, 50), In(13, true, true, 50))
        else mutableListOf()

        // thermo
        var sensors = if (kind == "termo" || kind == "thermo") mutableListOf(
            Sensor("28-0000a1b2c301", "Freezer", "Store", 21.5, -25.0, -15.0),
            Sensor("28-0000a1b2c302", "Fridge", "Kitchen", 4.0, 2.0, 8.0),
        ) else mutableListOf()

        // clock: until `timeupd` the module counts seconds since boot
        var timeOk = false
        var clockOffset = 0L
        var rtc = false
        var bootAt = System.currentTimeMillis()

        // starter board facts, LED, watchdog chip, firmware
        var glaze = "none"
        var features = mutableListOf("ota", "check", "files")
        var sd = false
        var hasLed = true
        var watchdog = false
        var blinks = 0
        var restarts = 0
        var firmwareName = ""
        var firmwareMd5 = ""
        var firmwareSize = 0

        /** System log (/Rlogsys) and event log (/Rlog), oldest first. */
        val sysLog = mutableListOf<LogLine>()
        val eventLog = mutableListOf<LogLine>()

        /** Whether the factory password is still set. */
        val passDefault get() = pass == FACTORY_PASS

        /** Module clock, unix seconds (seconds since boot while the time is not set). */
        fun date(): Long = if (timeOk) System.currentTimeMillis() / 1000 + clockOffset
        else (System.currentTimeMillis() - bootAt) / 1000

        /** Seconds since the last (re)start. */
        fun uptime(): Long = (System.currentTimeMillis() - bootAt) / 1000
    }

    /** An output pin: GPIO, active level high, level at boot high. */
    data class Out(var pin: Int, var act: Boolean, var boot: Boolean)

    /** An input pin: GPIO, inverted (normally closed), enabled, hold time in ms. */
    data class In(var pin: Int, var inv: Boolean, var en: Boolean, var hold: Int)

    /** A thermo sensor row; `t` is the raw reading, reported with `comp` added. */
    data class Sensor(
        var id: String,
        var title: String,
        var place: String,
        var t: Double,
        var min: Double,
        var max: Double,
        var comp: Double = 0.0,
        var ft: Boolean = false,
        var pd: Boolean = false,
    )

    /** One log line as /Rlog and /Rlogsys serve it. */
    data class LogLine(val num: Int, val log: String, val date: Long)

    /** Starts listening on 127.0.0.1; returns this. */
    fun start(): ModuleStandIn {
        synchronized(serverLock) {
            // A fixed port from the start: mockwebserver sets SO_REUSEADDR only then, and a
            // restart must bind the same port again.
            val p = if (fixedPort != 0) fixedPort else ServerSocket(0, 1, LOOPBACK).use { it.localPort }
            val s = MockWebServer().apply { dispatcher = httpDispatcher }
            s.start(LOOPBACK, p)
            server = s
            port = s.port
        }
        synchronized(state) {
            if (state.port == 80) state.port = port
            sysLog("boot")
        }
        return this
    }

    /** Stops the module for good. */
    fun stop() {
        synchronized(serverLock) {
            stopped = true
            server?.shutdown()
            server = null
        }
        timer.shutdownNow()
    }

    /**
     * Pushes a delta with the current value of each live flag named in [keys] (`lock`, `siren`,
     * `magnet`, `emer`, `fire`, `alarm`, `fault`) to every open WebSocket, as the module does
     * when its state changes; a test sets the state first, then calls this.
     */
    fun pushState(vararg keys: String) {
        val frame = JSONObject()
        synchronized(state) {
            val snap = snapshot()
            for (k in keys) if (k in LIVE_FLAGS && snap.has(k)) frame.put(k, snap.get(k))
        }
        pushDelta(frame)
    }

    private fun pushDelta(frame: JSONObject) {
        val text = frame.toString()
        sockets.forEach { it.send(text) }
    }

    // ---------------------------------------------------------------- HTTP

    private val httpDispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl
            val path = url?.encodedPath ?: ""
            val authorized = synchronized(state) {
                request.getHeader("Authorization") == Credentials.basic(state.user, state.pass)
            }
            if (!authorized) return MockResponse().setResponseCode(401).setBody("Unauthorized")
            if (path == "/ws") return MockResponse().withWebSocketUpgrade(wsListener)
            if (path == "/update" && request.method == "POST") {
                return upload(request, url?.queryParameter("md5").orEmpty())
            }
            if (request.method != "GET") return MockResponse().setResponseCode(405)
            return when (path) {
                "/all" -> json(synchronized(state) { snapshot() })
                "/Rnetwork" -> json(synchronized(state) { networkObject() })
                "/Rlogsys" -> json(synchronized(state) { logArray(state.sysLog) })
                "/Rlog" -> json(synchronized(state) { logArray(state.eventLog) })
                "/reboot" -> reboot(url?.queryParameter("hard") == "1")
                "/api/board" -> if (isStarter) json(synchronized(state) { boardObject() })
                else MockResponse().setResponseCode(404)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun json(body: Any) = MockResponse()
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun reboot(hard: Boolean): MockResponse {
        val reply = JSONObject().put("reboot", 1)
        // A hard reset needs the watchdog chip; without it the module restarts in software.
        if (hard) reply.put("possible", if (state.watchdog) 1 else 0)
        restart(if (hard && state.watchdog) "restart (hard reset)" else "restart")
        return json(reply)
    }

    /** POST /update?md5=: a multipart image; refused while the factory password is set. */
    private fun upload(request: RecordedRequest, md5: String): MockResponse {
        if (synchronized(state) { state.passDefault }) {
            return MockResponse().setResponseCode(403).setBody("{\"error\":\"change_password\"}")
        }
        val boundary = request.getHeader("Content-Type")
            ?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) return MockResponse().setResponseCode(400).setBody("Not multipart")
        var name = ""
        var bytes: ByteArray? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (bytes == null) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if ("filename=" in disposition) {
                    name = disposition.substringAfter("filename=").trim('"', ' ')
                    bytes = part.body.readByteArray()
                }
            }
        }
        val image = bytes ?: return MockResponse().setResponseCode(400).setBody("No file")
        val digest = MessageDigest.getInstance("MD5").digest(image)
            .joinToString("") { "%02x".format(it) }
        if (!digest.equals(md5, ignoreCase = true)) {
            return MockResponse().setResponseCode(400).setBody("MD5 mismatch")
        }
        synchronized(state) {
            state.firmwareName = name
            state.firmwareMd5 = digest
            state.firmwareSize = image.size
            sysLog("firmware $name (${image.size} bytes) written")
        }
        restart("restart after firmware update")
        return MockResponse().setBody("OK")
    }

    // ----------------------------------------------------------- WebSocket

    private val wsListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            val action = frame.optString("action")
            val reply = synchronized(state) { command(action, frame) } ?: return
            webSocket.send(reply.toString())
            if (action == "opdoor" && reply.optInt("opdoor") == 1) pushDelta(JSONObject().put("lock", 1))
            if (action in RESTARTING && !reply.has("error") && reply.optInt(action) == 1) {
                restart("restart after $action")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    /** One command frame → its reply (root key = the key the app waits for); caller holds state. */
    private fun command(action: String, frame: JSONObject): JSONObject? = when (action) {
        "Rtermo" -> snapshot()
        "searching" -> if (state.hasLed) {
            state.blinks++
            JSONObject().put("searching", 1)
        } else {
            JSONObject().put("searching", 0).put("error", "no_led")
        }
        "opdoor" -> openDoor()
        "sirenOff" -> {
            state.siren = false
            eventLog("siren silenced from the app")
            // The reply is itself a delta: every open socket hears it.
            JSONObject().put("siren", 0).also { pushDelta(it) }
            null
        }
        "delays" -> delays(frame)
        "pinupd" -> pins(frame)
        "update" -> sensor(frame)
        "network" -> network(frame)
        "hostupd" -> {
            val host = frame.optString("host").trim()
            if (host.isEmpty() || host.length > 32) {
                JSONObject().put("hostupd", 0).put("error", "bad_host")
            } else {
                sysLog("host name ${state.host} -> $host")
                state.host = host
                if (!isStarter) state.apName = host
                JSONObject().put("hostupd", 1)
            }
        }
        "passupd" -> {
            val user = frame.optString("user")
            val pass = frame.optString("pass")
            if (user.isEmpty() || pass.isEmpty()) {
                JSONObject().put("passupd", 0).put("error", "bad_credentials")
            } else {
                state.user = user
                state.pass = pass
                sysLog("login changed")
                JSONObject().put("passupd", 1)
            }
        }
        "timeupd" -> {
            val utc = runCatching { rfc1123().parse(frame.optString("utc")) }.getOrNull()
            if (utc == null) {
                JSONObject().put("timeupd", 0).put("error", "bad_time")
            } else {
                state.clockOffset = utc.time / 1000 - System.currentTimeMillis() / 1000
                state.timeOk = true
                sysLog("time set from the app")
                JSONObject().put("timeupd", 1).put("date", state.date())
            }
        }
        else -> JSONObject().put(action.ifEmpty { "action" }, 0).put("error", "unknown_action")
    }

    private fun openDoor(): JSONObject {
        if (!isDoor) return JSONObject().put("opdoor", 0).put("error", "no_door")
        if (state.lockdown) {
            eventLog("open refused: lockdown")
            return JSONObject().put("opdoor", 0).put("error", "blocked")
        }
        state.lock = true
        eventLog("door opened from the app")
        // The delta {"lock":1} is pushed after the reply (onMessage); the lock closes again
        // after Tdoor seconds.
        relock?.cancel(false)
        relock = timer.schedule({
            synchronized(state) { state.lock = false }
            pushDelta(JSONObject().put("lock", 0))
        }, state.tdoor.toLong(), TimeUnit.SECONDS)
        return JSONObject().put("opdoor", 1)
    }

    private fun delays(frame: JSONObject): JSONObject {
        val tdoor = frame.optString("Tdoor").toIntOrNull()
        val tbuzzer = frame.optString("Tbuzzer").toIntOrNull()
        if (!isDoor || tdoor == null || tbuzzer == null) return JSONObject().put("delays", 0)
        state.tdoor = tdoor
        state.tbuzzer = tbuzzer
        sysLog("delays Tdoor=$tdoor Tbuzzer=$tbuzzer")
        return JSONObject().put("delays", 1)
    }

    /** `pinupd`: `out` by name; the input list and its enable flag are the unnamed entries. */
    private fun pins(frame: JSONObject): JSONObject {
        if (state.outputs.isEmpty() && state.inputs.isEmpty()) {
            return JSONObject().put("pinupd", 0).put("error", "no_pin_map")
        }
        val outArr = frame.optJSONArray("out") ?: JSONArray()
        val inArr = unnamed(frame, setOf("action", "out")) as? JSONArray ?: JSONArray()
        val outs = (0 until outArr.length()).map { i ->
            val o = outArr.optJSONObject(i) ?: JSONObject()
            Out(o.optInt("pin"), o.optInt("act") != 0, o.optInt("boot") != 0)
        }
        val ins = (0 until inArr.length()).map { i ->
            val o = inArr.optJSONObject(i) ?: JSONObject()
            val en = unnamed(o, setOf("pin", "inv", "hold"))?.toString()
            In(
                o.optInt("pin"),
                o.optInt("inv") != 0,
                en?.let { it == "1" || it == "true" } ?: state.inputs.getOrNull(i)?.en ?: true,
                o.optInt("hold", 50),
            )
        }
        val used = outs.map { it.pin } + ins.map { it.pin }
        if (used.size != used.toSet().size) {
            return JSONObject().put("pinupd", 0).put("error", "pin_conflict")
        }
        state.outputs = outs.toMutableList()
        state.inputs = ins.toMutableList()
        sysLog("pin map saved")
        return JSONObject().put("pinupd", 1)
    }

    /** `update`: a sensor found by the id sent under the unnamed key. */
    private fun sensor(frame: JSONObject): JSONObject {
        val id = unnamed(frame, setOf("action", "title", "place", "min", "max", "comp"))?.toString()
        val s = state.sensors.firstOrNull { it.id == id }
        val min = frame.optString("min").toDoubleOrNull()
        val max = frame.optString("max").toDoubleOrNull()
        val comp = frame.optString("comp").ifBlank { "0" }.toDoubleOrNull()
        if (s == null || min == null || max == null || comp == null || min > max) {
            return JSONObject().put("update", 0)
        }
        s.title = frame.optString("title")
        s.place = frame.optString("place")
        s.min = min
        s.max = max
        s.comp = comp
        eventLog("sensor ${s.id} set: ${s.title}, $min..$max")
        return JSONObject().put("update", 1)
    }

    private fun network(frame: JSONObject): JSONObject {
        val netmode = frame.optString("netmode").toIntOrNull()
        val port = frame.optString("port").toIntOrNull()
        if (netmode == null || netmode !in 0..3) return JSONObject().put("network", 0).put("error", "bad_netmode")
        if (port == null || port !in 1..65535) return JSONObject().put("network", 0).put("error", "bad_port")
        if ((netmode == 1 || netmode == 3) && !state.hasLan) return JSONObject().put("network", 0).put("error", "no_lan")
        if (frame.has("ap_pass") && frame.optString("ap_pass") != frame.optString("ap_passconf")) {
            return JSONObject().put("network", 0).put("error", "ap_pass_mismatch")
        }
        state.netmode = netmode
        state.port = port
        state.dhcp = frame.optString("dhcp").toIntOrNull() ?: state.dhcp
        for (key in listOf("ssid", "password", "ip", "gw", "sn", "dns1", "dns2", "apn")) {
            if (!frame.has(key)) continue
            val v = frame.optString(key)
            when (key) {
                "ssid" -> state.ssid = v
                "password" -> state.password = v
                "ip" -> state.ip = v
                "gw" -> state.gw = v
                "sn" -> state.sn = v
                "dns1" -> state.dns1 = v
                "dns2" -> state.dns2 = v
                "apn" -> state.apn = v
            }
        }
        if (frame.has("ap_pass")) state.apPass = frame.optString("ap_pass")
        if (frame.has("lte_on")) state.lteOn = frame.optString("lte_on") == "1"
        sysLog("network settings saved (mode $netmode)")
        return JSONObject().put("network", 1)
    }

    /** The value under the first key not in [named] (a key the app's code leaves unnamed). */
    private fun unnamed(o: JSONObject, named: Set<String>): Any? {
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k !in named) return o.opt(k)
        }
        return null
    }

    // ------------------------------------------------------------ restart

    /** Drops every connection, then listens again on the same port (a module restart). */
    private fun restart(why: String) {
        synchronized(state) {
            sysLog(why)
            state.restarts++
            state.bootAt = System.currentTimeMillis()
        }
        thread(name = "module-restart", isDaemon = true) {
            Thread.sleep(REPLY_GRACE_MS) // lets the reply reach the app first
            synchronized(serverLock) {
                if (stopped) return@thread
                server?.shutdown()
                sockets.clear()
                Thread.sleep(DOWN_MS)
                val s = MockWebServer().apply { dispatcher = httpDispatcher }
                s.start(LOOPBACK, port)
                server = s
            }
        }
    }

    // -------------------------------------------------------- JSON shapes

    private fun flag(b: Boolean) = if (b) 1 else 0

    private fun wifiUp() = (state.netmode == 0 || state.netmode == 3) && state.ssid.isNotEmpty()
    private fun ethUp() = (state.netmode == 1 || state.netmode == 3) && state.hasLan

    /** The /all body (also the WebSocket snapshot for `Rtermo`). */
    private fun snapshot(): JSONObject {
        val wifi = wifiUp()
        val eth = ethUp()
        val o = JSONObject()
            .put("module", kind)
            .put("id", state.id)
            .put("sv", state.sv)
            .put("board", state.board)
            .put("heap", state.heap)
            .put("date", state.date())
            .put("wifi", flag(wifi))
            .put("eth", flag(eth))
            .put("ap", flag(state.netmode == 2 || !(wifi || eth)))
            .put("ent", flag(wifi || eth))
            .put("rtc", flag(state.rtc))
            .put("time_ok", flag(state.timeOk))
            .put("clock_restored", 0)
            .put("pass_default", flag(state.passDefault))
            .put("fault", flag(state.fault || state.sensors.any { it.ft }))
            .put("alarm", flag(state.alarm || state.sensors.any { alarmOf(it) }))
        if (isDoor) {
            o.put("lock", flag(state.lock)).put("siren", flag(state.siren))
                .put("magnet", flag(state.magnet)).put("emer", flag(state.emer))
                .put("fire", flag(state.fire))
        }
        if (isStarter) o.put("lte", flag(state.glaze == "lte" && state.lteOn))
        val net = JSONObject()
            .put("domain", state.host)
            .put("port", state.port)
            .put("dhcp", state.dhcp)
            .put("hasLan", flag(state.hasLan))
            .put("netmode", state.netmode)
            .put("mac", state.mac)
            .put("ip", currentIp())
            .put("ssid", state.ssid)
            .put("sn", state.sn)
            .put("gw", state.gw)
            .put("dns1", state.dns1)
            .put("dns2", state.dns2)
            .put("ipAp", AP_IP)
            .put("rssi", if (wifi) state.rssi else 0)
            .put("ap_name", state.apName)
        if (isStarter) net.put("lte_on", flag(state.lteOn)).put("apn", state.apn)
        o.put("net", net)
        o.put("scan", JSONArray().also { a ->
            state.scan.forEach { (ssid, rssi) -> a.put(JSONArray().put(ssid).put(rssi)) }
        })
        if (state.outputs.isNotEmpty() || state.inputs.isNotEmpty()) {
            val outs = JSONArray()
            state.outputs.forEach {
                outs.put(JSONObject().put("pin", it.pin).put("act", flag(it.act)).put("boot", flag(it.boot)))
            }
            val ins = JSONArray()
            state.inputs.forEach {
                ins.put(
                    JSONObject().put("pin", it.pin).put("inv", flag(it.inv))
                        .put("en", flag(it.en)).put("hold", it.hold),
                )
            }
            o.put("pin", JSONObject().put("out", outs).put("in", ins))
        }
        if (isTermo) {
            val s = state.sensors
            o.put("count", s.size)
            // On a thermo hub `id` is the sensors' array; the module's own id moves to `ids`.
            o.put("id", JSONArray().also { a -> s.forEach { a.put(it.id) } })
            o.put("ids", state.id)
            o.put("titles", JSONArray().also { a -> s.forEach { a.put(it.title) } })
            o.put("places", JSONArray().also { a -> s.forEach { a.put(it.place) } })
            o.put("t", JSONArray().also { a -> s.forEach { a.put(reading(it)) } })
            o.put("min", JSONArray().also { a -> s.forEach { a.put(it.min) } })
            o.put("max", JSONArray().also { a -> s.forEach { a.put(it.max) } })
            o.put("AL", JSONArray().also { a -> s.forEach { a.put(flag(alarmOf(it))) } })
            o.put("FT", JSONArray().also { a -> s.forEach { a.put(flag(it.ft)) } })
            o.put("pd", JSONArray().also { a -> s.forEach { a.put(flag(it.pd)) } })
        }
        return o
    }

    private fun reading(s: Sensor) = Math.round((s.t + s.comp) * 10) / 10.0
    private fun alarmOf(s: Sensor) = !s.ft && (reading(s) < s.min || reading(s) > s.max)

    /** Static address as set; otherwise the address the stand-in is reached at while on a network. */
    private fun currentIp() = when {
        state.dhcp == 1 -> state.ip
        wifiUp() || ethUp() -> "127.0.0.1"
        else -> "0.0.0.0"
    }

    /** /Rnetwork: the saved network settings, plus Tdoor / Tbuzzer on a door. */
    private fun networkObject(): JSONObject {
        val o = JSONObject()
            .put("netmode", state.netmode)
            .put("port", state.port)
            .put("dhcp", state.dhcp)
            .put("ssid", state.ssid)
            .put("ip", state.ip)
            .put("gw", state.gw)
            .put("sn", state.sn)
            .put("dns1", state.dns1)
            .put("dns2", state.dns2)
        if (isDoor) o.put("Tdoor", state.tdoor).put("Tbuzzer", state.tbuzzer)
        return o
    }

    /** /api/board (starter). */
    private fun boardObject(): JSONObject {
        val mode = when {
            ethUp() -> "eth"
            wifiUp() -> "wifi"
            state.glaze == "lte" && state.lteOn -> "lte"
            else -> "ap"
        }
        return JSONObject()
            .put("fw", "starter")
            .put("board", state.board)
            .put("hw", "rev B")
            .put("version", state.sv)
            .put("mac", state.mac)
            .put("name", state.host)
            .put(
                "net",
                JSONObject().put("mode", mode).put("ip", currentIp())
                    .put("rssi", if (mode == "wifi") state.rssi else 0),
            )
            .put("slots", JSONObject().put("glaze", state.glaze))
            .put("features", JSONArray().also { a -> state.features.forEach { a.put(it) } })
            .put("pass_default", flag(state.passDefault))
            .put("sd", flag(state.sd))
            .put("heap", state.heap)
            .put("up", state.uptime())
            .put("doc", "/products/${state.board}")
    }

    private fun logArray(lines: List<LogLine>) = JSONArray().also { a ->
        lines.forEach { a.put(JSONObject().put("num", it.num).put("log", it.log).put("date", it.date)) }
    }

    private fun sysLog(text: String) {
        state.sysLog.add(LogLine(state.sysLog.size + 1, text, state.date()))
    }

    private fun eventLog(text: String) {
        state.eventLog.add(LogLine(state.eventLog.size + 1, text, state.date()))
    }

    private fun rfc1123() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        /** Factory login and access-point password. */
        const val FACTORY_USER = "admin"
        const val FACTORY_PASS = "123456"
        const val FACTORY_AP_PASS = "12345678"

        /** The access-point address the module reports (reported only, never called). */
        private const val AP_IP = "192.168.0.1"
        private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
        private val RESTARTING = setOf("network", "hostupd", "passupd", "pinupd")
        private val LIVE_FLAGS = setOf("lock", "siren", "magnet", "emer", "fire", "alarm", "fault")
        private const val REPLY_GRACE_MS = 200L
        private const val DOWN_MS = 300L
    }
}
