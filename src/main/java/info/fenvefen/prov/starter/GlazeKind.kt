package info.fenvefen.prov.starter

/** Kind of glaze a board reports. */
enum class GlazeKind { NONE, ETHERNET, LTE, UNKNOWN, EXPRESS }

/**
 * The kind of a GLAZE slot value as BoardParser keeps it (lowercased, empty for an empty slot):
 * a W5500 or "eth…" is ETHERNET, a SIM7080G or "lte…" is LTE, anything else UNKNOWN.
 */
fun glazeKind(glaze: String): GlazeKind {
    val g = glaze.trim().lowercase()
    return when {
        g.isEmpty() -> GlazeKind.NONE
        g.startsWith("eth") || g.startsWith("w5500") -> GlazeKind.ETHERNET
        g.startsWith("lte") || g.startsWith("sim7080") -> GlazeKind.LTE
        else -> GlazeKind.UNKNOWN
    }
}

/** The GLAZE slot value as the card shows it; an unknown module is shown as reported. */
fun glazeTitle(glaze: String): String = when (glazeKind(glaze)) {
    GlazeKind.NONE -> "none"
    GlazeKind.ETHERNET -> "Ethernet (W5500)"
    GlazeKind.LTE -> "LTE (SIM7080G)"
    else -> glaze.trim()
}
