/*
 * Turns the firmware's board summary JSON into a BoardInfo, reading the top-level fields plus the
 * nested "net" and "slots" objects and a "features" list. Every lookup goes through the nullable
 * extension helpers at the bottom, so a missing object, a missing key or a non-primitive value
 * becomes an empty string, null or false rather than an error.
 */
package info.fenvefen.prov.starter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** Parses the board summary JSON reported by the firmware. */
object BoardParser {
    /**
     * Unknown keys are skipped and lenient parsing tolerates loosely formatted input.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Throws if the body is not valid JSON or its root is not an object. Otherwise it never fails
     * on absent fields.
     */
    fun parse(body: String): BoardInfo {
        val root = json.parseToJsonElement(body).jsonObject
        val net = root["net"] as? JsonObject
        val slots = root["slots"] as? JsonObject
        // Non-primitive entries are dropped and names are lowercased, so "LTE" and "lte" collapse
        // into one set entry.
        val features = (root["features"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content?.lowercase() }
            ?.toSet() ?: emptySet()

        return BoardInfo(
            fw = root.str("fw"),
            board = root.str("board").lowercase(),
            hw = root.str("hw"),
            version = root.str("version"),
            mac = root.str("mac"),
            name = root.str("name"),
            network = BoardNet(
                mode = net.str("mode").lowercase(),
                ip = net.str("ip"),
                rssi = net.int("rssi")?.takeIf { it != 0 },
            ),
            // A reported "none" is kept as empty.
            glaze = slots.str("glaze").lowercase().takeIf { it != "none" }.orEmpty(),
            features = features,
            passDefault = root.flag("pass_default"),
            sd = root.flag("sd"),
            heap = root.long("heap"),
            up = root.long("up"),
            doc = root.str("doc"),
        )
    }

    private fun JsonObject?.str(key: String) = (this?.get(key) as? JsonPrimitive)?.content.orEmpty()
    private fun JsonObject?.int(key: String) = (this?.get(key) as? JsonPrimitive)?.let { it.intOrNull ?: it.content.toIntOrNull() }
    private fun JsonObject?.long(key: String) = (this?.get(key) as? JsonPrimitive)?.let { it.longOrNull ?: it.content.toLongOrNull() }
    /**
     * Accepts a JSON boolean, then any integer with non-zero meaning true, then the literal text
     * "1". For example, 2 gives true, "yes" gives false and an absent key gives false.
     */
    private fun JsonObject?.flag(key: String) = (this?.get(key) as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.intOrNull?.let { v -> v != 0 } ?: (it.content == "1")) } ?: false
}
