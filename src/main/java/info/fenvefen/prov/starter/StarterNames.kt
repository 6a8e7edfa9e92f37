/*
 * How starter boards are named to the user, and how a starter board's access point is told from
 * other modules' access points by its SSID.
 */
package info.fenvefen.prov.starter

import java.util.Locale

/** SSID prefix of a starter board's own access point. */
private const val STARTER_AP_PREFIX = "FENVEFEN-"

/** Whether [ssid] looks like a starter board's access point: "FENVEFEN-" and a suffix. */
fun looksStarterAp(ssid: String): Boolean =
    ssid.startsWith(STARTER_AP_PREFIX) && ssid.length > STARTER_AP_PREFIX.length

/** A board slug as the screens name the board, e.g. "c3_mini" gives "C3_MINI"; blank gives "Board". */
fun boardTitle(board: String): String = board.trim().uppercase(Locale.ROOT).ifEmpty { "Board" }

/** The title of a starter module on [board], e.g. "Starter C3_MINI"; a blank board gives "Starter". */
fun starterTitle(board: String): String =
    if (board.isBlank()) "Starter" else "Starter ${boardTitle(board)}"
