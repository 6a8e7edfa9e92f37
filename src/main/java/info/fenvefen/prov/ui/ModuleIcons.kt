/*
 * Turns fixed SVG path strings into Compose ImageVector icons. Each icon sits in a lazy property,
 * so its path is parsed once on first read and that same vector is returned afterwards. Two
 * builders share one 24-unit viewport: mdi fills the path solid, while stroked draws only its
 * outline with round ends. ofKind picks an icon from a module kind string by exact match, so
 * "door" always gives DoorClosed whatever the door's state, and an empty or unknown kind gives the
 * chip. NoLink is the Alert instance itself.
 */
package info.fenvefen.prov.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// Module/device icons on a 24×24 grid, built lazily from SVG path data
// into ImageVectors.
object ModuleIcons {
    /**
     * Viewport width and height in path units; paired with the 24.dp size, one path unit renders
     * as one dp when the icon is drawn at its default size.
     */
    private const val S = 24f

    /**
     * PathParser reads both comma-separated and space-separated coordinates, so the lock path,
     * which uses spaces, and the others, which use commas, go through the same builder unchanged.
     */
    private fun mdi(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, S, S).addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            fill = SolidColor(Color.Black),
        ).build()

    /**
     * No fill is set here, so closed subpaths such as the globe's circles come out as rings rather
     * than discs; width is in viewport units, e.g. 1.6f is 1.6 dp at the default 24.dp size.
     */
    private fun stroked(name: String, path: String, width: Float): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, S, S).addPath(
            pathData = PathParser().parsePathString(path).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()

    /** Locked door — MDI door-closed-lock. */
    val DoorLocked by lazy {
        // Like every icon here, this is built only when first read; later reads return the cached
        // vector without parsing again.
        mdi(
            "door-closed-lock",
            "M16 11H18V13H16V11M12 3H19A2 2 0 0 1 21 5V19H22V21H2V19H10V5A2 2 0 0 1 12 3M12 5V19H19V5M6.2 5H2.8V4.5A1.7 1.7 0 0 1 6.2 4.5M7 5V4.5A2.5 2.5 0 0 0 2 4.5V5A1 1 0 0 0 1 6V10A1 1 0 0 0 2 11H7A1 1 0 0 0 8 10V6A1 1 0 0 0 7 5",
        )
    }

    /** Closed door — MDI door-closed. */
    val DoorClosed by lazy {
        mdi(
            "door-closed",
            "M16,11H18V13H16V11M12,3H19C20.11,3 21,3.89 21,5V19H22V21H2V19H10V5C10,3.89 10.89,3 12,3M12,5V19H19V5H12Z",
        )
    }

    /** Open door — MDI door-open. */
    val DoorOpen by lazy {
        mdi(
            "door-open",
            "M12,3C10.89,3 10,3.89 10,5H3V19H2V21H22V19H21V5C21,3.89 20.11,3 19,3H12M12,5H19V19H12V5M5,11H7V13H5V11Z",
        )
    }

    /** Siren — MDI alarm-light. */
    val Siren by lazy {
        mdi(
            "alarm-light",
            "M6,6.9L3.87,4.78L5.28,3.37L7.4,5.5L6,6.9M13,1V4H11V1H13M20.13,4.78L18,6.9L16.6,5.5L18.72,3.37L20.13,4.78M4.5,10.5V12.5H1.5V10.5H4.5M19.5,10.5H22.5V12.5H19.5V10.5M6,20H18A2,2 0 0,1 20,22H4A2,2 0 0,1 6,20M12,5A6,6 0 0,1 18,11V19H6V11A6,6 0 0,1 12,5Z",
        )
    }

    /** Alert — MDI alert. */
    val Alert by lazy {
        mdi(
            "alert",
            "M12,2L1,21H23M12,6L19.53,19H4.47M11,10V14H13V10M11,16V18H13V16",
        )
    }

    /** Wi-Fi — MDI wifi. */
    val Wifi by lazy {
        mdi(
            "wifi",
            "M12,21L15.6,16.2C14.6,15.45 13.35,15 12,15C10.65,15 9.4,15.45 8.4,16.2L12,21M12,3C7.95,3 4.21,4.34 1.2,6.6L3,9C5.5,7.12 8.62,6 12,6C15.38,6 18.5,7.12 21,9L22.8,6.6C19.79,4.34 16.05,3 12,3M12,9C9.3,9 6.81,9.89 4.8,11.4L6.6,13.8C8.1,12.67 9.97,12 12,12C14.03,12 15.9,12.67 17.4,13.8L19.2,11.4C17.19,9.89 14.7,9 12,9Z",
        )
    }

    /** Access point — MDI access-point. */
    val AccessPoint by lazy {
        mdi(
            "access-point",
            "M12,10A2,2 0 0,1 14,12A2,2 0 0,1 12,14A2,2 0 0,1 10,12A2,2 0 0,1 12,10M8.5,15.5L7.09,16.91C5.8,15.63 5,13.9 5,12C5,10.1 5.8,8.37 7.09,7.09L8.5,8.5C7.57,9.42 7,10.65 7,12C7,13.35 7.57,14.58 8.5,15.5M15.5,15.5C16.43,14.58 17,13.35 17,12C17,10.65 16.43,9.42 15.5,8.5L16.91,7.09C18.2,8.37 19,10.1 19,12C19,13.9 18.2,15.63 16.91,16.91L15.5,15.5M4.22,19.78C2.23,17.78 1,15.03 1,12C1,8.97 2.23,6.22 4.22,4.22L5.64,5.64C4,7.29 3,9.53 3,12C3,14.47 4,16.71 5.64,18.36L4.22,19.78M19.78,19.78L18.36,18.36C20,16.71 21,14.47 21,12C21,9.53 20,7.29 18.36,5.64L19.78,4.22C21.77,6.22 23,8.97 23,12C23,15.03 21.77,17.78 19.78,19.78Z",
        )
    }

    /** LAN — MDI lan. */
    val Lan by lazy {
        mdi(
            "lan",
            "M9,2H15V5H17V8H20V22H4V8H7V5H9V2M6,10V20H18V10H6M8,12H10V18H8V12M14,12H16V18H14V12Z",
        )
    }

    /** No link — reuses the alert glyph. */
    val NoLink by lazy { Alert }

    /** Site — stroked globe: outer circle, meridian ellipse and equator line. */
    val Site by lazy {
        // Each circle or ellipse is drawn as two half arcs, from the top point 12,3 down to 12,21
        // and back, because an SVG arc whose end point equals its start point draws nothing.
        stroked(
            "site",
            "M12,3A9,9 0 1,0 12,21A9,9 0 1,0 12,3M12,3A5,9 0 1,0 12,21A5,9 0 1,0 12,3M3.2,12H20.8",
            1.6f,
        )
    }

    /** Thermometer — stroked stem with a round bulb. */
    val Thermo by lazy {
        // The stem ends at y=15 while the bulb's circle starts at y=14.8, so the two strokes
        // overlap by 0.2 units and leave no visible gap.
        stroked(
            "thermo",
            "M12,4.5V15M12,14.8A3.4,3.4 0 1,0 12,21.6A3.4,3.4 0 1,0 12,14.8",
            2f,
        )
    }

    /** Generic module of unknown kind — stroked chip with pins. */
    val UnknownKind by lazy {
        // The body is the square from 8 to 16 on both axes, and each of its eight pins extends 3
        // units outward from an edge, reaching 5 or 19.
        stroked(
            "module",
            "M8,8H16V16H8V8M10,8V5M14,8V5M10,16V19M14,16V19M8,10H5M8,14H5M16,10H19M16,14H19",
            1.6f,
        )
    }

    /** Maps a module kind to its icon; any other kind gets the generic chip. */
    fun ofKind(kind: String): ImageVector = when (kind) {
        "door" -> DoorClosed
        "termo" -> Thermo
        else -> UnknownKind
    }
}
