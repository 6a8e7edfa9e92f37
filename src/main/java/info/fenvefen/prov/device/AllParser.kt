/*
 * Turns the module's JSON text into an immutable ModuleState snapshot and keeps it current. parse
 * builds the whole state once, patch copies the live alarm-style flags from later frames onto it,
 * and parseLog reads the separate event log. Every field goes through the small str, int and
 * flexBool readers, which give an empty string, null or false for a missing or mistyped value
 * instead of throwing, so an absent key never makes parse fail. The module kind decides which
 * optional sections are filled: sensor rows only for TERMO, and the raw extras list only for
 * UNKNOWN.
 */
package info.fenvefen.prov.device

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Parses the module's JSON into [ModuleState] (full snapshot) and applies live frames
 * with [patch]. Always a lenient, tolerant parse: field types vary (number OR 0/1 string for
 * booleans) and keys vary per module.
 */
object AllParser {

    /**
     * Public and shared; isLenient lets parseToJsonElement accept relaxed syntax such as unquoted
     * strings.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Keys left out of the generic `extras` fallback. */
    private val KNOWN_KEYS = setOf(
        "id", "ids", "sv", "module",
        "wifi", "eth", "ap", "ent",
        "date", "time_ok", "time_src", "rtc", "clock_restored",
        "count",
    )

    /**
     * Module kind: explicit `"module"` tag first, then key-presence
     * (`t`+`count` → TERMO, `lock`/`magnet` → DOOR). Only UNKNOWN parses `extras`.
     */
    private fun kindOf(root: JsonObject): ModuleKind = when (str(root, "module").lowercase()) {
        "starter" -> ModuleKind.STARTER
        "thermo", "termo" -> ModuleKind.TERMO
        "door" -> ModuleKind.DOOR
        else -> when {
            // These key checks only run when the module tag is absent or unrecognised. Both t and
            // count are required, so a body with t alone falls through to the DOOR check, and
            // {"lock":1} gives DOOR.
            root.containsKey("t") && root.containsKey("count") -> ModuleKind.TERMO
            root.containsKey("lock") || root.containsKey("magnet") -> ModuleKind.DOOR
            else -> ModuleKind.UNKNOWN
        }
    }

    /**
     * Throws on non-JSON input.
     */
    fun parse(body: String): ModuleState {
        // The jsonObject call throws when the top level is an array or a primitive, which is the
        // failure described above.
        val root = json.parseToJsonElement(body).jsonObject
        // This is null when net is absent; the readers accept a null object and return their
        // defaults, so every NetState field still gets a value, such as port 80.
        val net = root["net"]?.jsonObject
        // The kind is computed first because it gates both the sensors and the extras arguments.
        val kind = kindOf(root)
        return ModuleState(
            kind = kind,
            sensors = if (kind == ModuleKind.TERMO) parseSensors(root) else emptyList(),
            extras = if (kind == ModuleKind.UNKNOWN) parseExtras(root) else emptyList(),
            alarm = flexBool(root, "alarm"),
            fault = flexBool(root, "fault"),
            id = str(root, "id").ifEmpty { str(root, "ids") },
            softVersion = str(root, "sv"),
            wifi = flexBool(root, "wifi"),
            eth = flexBool(root, "eth"),
            ap = flexBool(root, "ap"),
            internet = flexBool(root, "ent"),
            emergency = flexBool(root, "emer"),
            fire = flexBool(root, "fire"),
            lock = flexBool(root, "lock"),
            siren = flexBool(root, "siren"),
            magnet = flexBool(root, "magnet"),
            rtcPresent = flexBool(root, "rtc"),
            timeOk = flexBool(root, "time_ok"),
            clockRestored = flexBool(root, "clock_restored"),
            unixTime = int(root, "date"),
            net = NetState(
                host = str(net, "domain"),
                port = int(net, "port") ?: 80,
                dhcpRaw = int(net, "dhcp") ?: 0,
                hasLan = flexBool(net, "hasLan"),
                netmode = int(net, "netmode") ?: 2,
                mac = str(net, "mac"),
                ip = str(net, "ip"),
                // The firmware's factory default SSID counts as no saved network.
                ssid = str(net, "ssid").takeIf { it != "DEVICE_AP" } ?: "",
                subnet = str(net, "sn"),
                gateway = str(net, "gw"),
                dns1 = str(net, "dns1"),
                dns2 = str(net, "dns2"),
                apIp = str(net, "ipAp").ifEmpty { "192.168.0.1" },
                rssi = int(net, "rssi"),
                // Friendly saved-net name.
                apName = str(net, "ap_name"),
                // Absent key → null (unknown).
                lteOn = net?.containsKey("lte_on")?.takeIf { it }?.let { flexBool(net, "lte_on") },
                apn = str(net, "apn"),
            ),
            scan = parseScan(root["scan"]),
            pins = parsePins(root["pin"]),
            board = str(root, "board"),
            heap = int(root, "heap"),
            lte = flexBool(root, "lte"),
            passDefault = flexBool(root, "pass_default"),
        )
    }

    /**
     * Applies a live frame onto the current state — only the live flags
     * (alarm/fault/emergency/fire/lock/siren/magnet).
     */
    fun patch(current: ModuleState, frame: JsonObject): ModuleState = current.copy(
        alarm = flexBoolOr(frame, "alarm", current.alarm),
        fault = flexBoolOr(frame, "fault", current.fault),
        emergency = flexBoolOr(frame, "emer", current.emergency),
        fire = flexBoolOr(frame, "fire", current.fire),
        lock = flexBoolOr(frame, "lock", current.lock),
        siren = flexBoolOr(frame, "siren", current.siren),
        magnet = flexBoolOr(frame, "magnet", current.magnet),
    )

    /** [flexBool] when the key is present, else the current state's value (keys may be absent). */
    private fun flexBoolOr(frame: JsonObject, key: String, fallback: Boolean): Boolean =
        if (frame.containsKey(key)) flexBool(frame, key) else fallback

    /**
     * Parses the pin map. Returns `null` when the module has neither output nor input pins.
     */
    private fun parsePins(element: JsonElement?): PinMap? {
        // A pin key holding anything other than an object gives no pin map at all.
        val o = element as? JsonObject ?: return null
        // The index comes from the array position. A non-object element still yields a pin, with
        // pin 0 and both flags false, so later indices keep their positions.
        val outs = o["out"].orEmpty().mapIndexed { i, e ->
            val p = e as? JsonObject
            OutputPin(i, int(p, "pin") ?: 0, flexBool(p, "act"), flexBool(p, "boot"))
        }
        val ins = o["in"].orEmpty().mapIndexed { i, e ->
            val p = e as? JsonObject
            // A missing or non-numeric hold falls back to 50.
            InputPin(i, int(p, "pin") ?: 0, flexBool(p, "inv"), flexBool(p, "en"), int(p, "hold") ?: 50)
        }
        // An object holding only empty or non-array out/in values is treated the same as no pin
        // section.
        return if (outs.isEmpty() && ins.isEmpty()) null else PinMap(outs, ins)
    }

    /**
     * Null or any non-array element becomes an empty array, so callers can iterate and index it
     * with getOrNull without type checks.
     */
    private fun JsonElement?.orEmpty(): JsonArray = this as? JsonArray ?: JsonArray(emptyList())

    /**
     * Event log → entries sorted by `num`, highest first; malformed elements skipped.
     * Non-JSON input gives an empty list.
     */
    fun parseLog(body: String): List<LogEntry> {
        // Unlike parse, a log body that is malformed or is not an array is swallowed here.
        val arr = runCatching { json.parseToJsonElement(body).jsonArray }.getOrNull() ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // An entry whose log text is missing or blank is dropped, even when its num is valid.
            val text = str(o, "log").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // A missing num sorts as 0, and a date of 0 or below becomes null. For example,
            // {"num":4,"log":"x","date":0} gives LogEntry(4, "x", null).
            LogEntry(int(o, "num") ?: 0, text, int(o, "date")?.takeIf { it > 0 })
        }.sortedByDescending { it.num }
    }

    /**
     * Parallel arrays → rows; tolerant of ragged arrays (missing entries render blank/off).
     * The row count never exceeds the longest of the arrays.
     */
    private fun parseSensors(root: JsonObject): List<SensorRow> {
        // The size of the longest parallel array caps the row count, so count cannot create rows
        // that no array backs.
        val longest = listOf("id", "titles", "places", "t", "min", "max", "AL", "FT", "pd")
            .maxOf { sensorArray(root, it).size }
        // For example, count 5 with arrays of at most 3 entries gives 3 rows. An absent count
        // gives 0 rows, whatever the arrays hold.
        val n = minOf(int(root, "count") ?: 0, longest)
        if (n <= 0) return emptyList()
        return (0 until n).map { i ->
            SensorRow(
                index = i,
                id = sensorText(root, "id", i),
                title = sensorText(root, "titles", i),
                place = sensorText(root, "places", i),
                temperature = sensorText(root, "t", i),
                min = sensorText(root, "min", i),
                max = sensorText(root, "max", i),
                alarm = sensorFlag(root, "AL", i),
                lost = sensorFlag(root, "FT", i),
                foreign = sensorFlag(root, "pd", i),
            )
        }
    }

    private fun sensorArray(root: JsonObject, key: String): JsonArray = root[key].orEmpty()

    private fun sensorText(root: JsonObject, key: String, i: Int): String =
        (sensorArray(root, key).getOrNull(i) as? JsonPrimitive)?.content ?: ""

    /** Bools arrive as true/false or 0/1 depending on firmware. */
    private fun sensorFlag(root: JsonObject, key: String, i: Int): Boolean {
        // Past the end of a ragged array, or on a non-primitive entry, this reads as false.
        val p = sensorArray(root, key).getOrNull(i) as? JsonPrimitive ?: return false
        p.booleanOrNull?.let { return it }
        p.intOrNull?.let { return it != 0 }
        // This is the last resort for values that are neither boolean nor int. Unlike flexBool, it
        // does not accept a "true" string here.
        return p.content == "1"
    }

    /** Keys not in [KNOWN_KEYS], stringified, sorted — the generic fallback list for UNKNOWN. */
    private fun parseExtras(root: JsonObject): List<Pair<String, String>> =
        root.entries
            .filter { (k, v) -> v is JsonPrimitive && k !in KNOWN_KEYS }
            .map { (k, v) -> k to (v as JsonPrimitive).content }
            .sortedBy { it.first }

    private fun parseScan(element: JsonElement?): List<ScanEntry> {
        // Each element is expected to be a two-item array: an SSID followed by a signal value.
        val arr = element as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val pair = el as? JsonArray ?: return@mapNotNull null
            // Shorter pairs and blank SSIDs are skipped. A second item that is not an int becomes
            // 0.
            if (pair.size < 2) return@mapNotNull null
            val ssid = (pair[0] as? JsonPrimitive)?.content ?: ""
            if (ssid.isBlank()) return@mapNotNull null
            ScanEntry(ssid, (pair[1] as? JsonPrimitive)?.intOrNull ?: 0)
        }
    }

    /**
     * Any primitive is returned as its content, so numbers come back as their text. Objects,
     * arrays and absent keys give "".
     */
    private fun str(obj: JsonObject?, key: String): String =
        (obj?.get(key) as? JsonPrimitive)?.content ?: ""

    private fun int(obj: JsonObject?, key: String): Int? =
        (obj?.get(key) as? JsonPrimitive)?.let {
            // The content parse is a fallback for values intOrNull did not read. Non-integers such
            // as "3.5", or values outside the Int range, give null.
            it.intOrNull ?: it.content.toIntOrNull()
        }

    /** Tolerant bool: number 0/1, quoted number, or JSON boolean. */
    private fun flexBool(obj: JsonObject?, key: String): Boolean {
        // An absent key, a null object or a non-primitive value all read as false. patch relies on
        // flexBoolOr to tell absence apart from a false value.
        val p = obj?.get(key) as? JsonPrimitive ?: return false
        p.booleanOrNull?.let { return it }
        p.intOrNull?.let { return it != 0 }
        // For example, "1" and "TRUE" give true, while "yes" and "2" quoted as text give false
        // unless intOrNull has already read them as numbers.
        return p.content == "1" || p.content.equals("true", ignoreCase = true)
    }
}
