/*
 * The start command (README, "Start"): starts the module stand-ins (a door controller and a thermo
 * hub, each with an access point in range and on the LAN, and a starter board's access point) and
 * the feed stand-in, installs the host stand-in, launches MainActivity in Robolectric and walks
 * the steps given in -Dsteps ("Get started" when none): `text` clicks (`text#2` the second such
 * button), `label=value` types, `?text` waits up to 90 s for the text. Then
 * it leaves the screen's text and a PNG screenshot (with any dialog or menu open over the activity)
 * under target/start/ and prints where.
 * Surefire runs it only when named (-Dtest=StartApp).
 */
package info.fenvefen.prov

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import info.fenvefen.prov.stubs.FeedStandIn
import info.fenvefen.prov.stubs.HostStandIn
import info.fenvefen.prov.stubs.HostStandIn.AccessPoint
import info.fenvefen.prov.stubs.ModuleStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class StartApp {

    @Test
    fun start() {
        val door = ModuleStandIn("door", "door-1").start()
        val thermo = ModuleStandIn("termo", "thermo-1").start()
        val starter = ModuleStandIn("starter", "starter-1").start()
        val feed = FeedStandIn(version = 2).start()
        try {
            System.setProperty("fenvefen.feed", feed.url)
            HostStandIn.install()
            HostStandIn.show(
                AccessPoint("SORANGE123", "a4:cf:12:00:00:01", door, -45),
                AccessPoint("SGRAY042", "a4:cf:12:00:00:02", thermo, -60),
                AccessPoint(starter.state.apName, "a4:cf:12:00:00:03", starter, -52),
            )
            HostStandIn.lan += listOf(door, thermo)
            val screen = Screen.start()
            val steps = System.getProperty("steps").orEmpty().ifBlank { "Get started" }
            for (step in steps.split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
                println("step: $step")
                when {
                    step.startsWith("?") -> screen.waitFor(step.drop(1), 90_000)
                    "=" in step -> screen.type(step.substringBefore("="), step.substringAfter("="))
                    else -> screen.click(step.substringBefore("#"), step.substringAfter("#", "1").toInt())
                }
            }
            screen.idle(1000)
            val out = File("target/start").apply { mkdirs() }
            File(out, "screen.txt").writeText(screen.texts().joinToString("\n", postfix = "\n"))
            val view = screen.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The activity's window, then each dialog or popup window over it, placed by its gravity
            // and offset as the window manager would, with the dim behind a dialog.
            for (window in screen.windows().reversed()) {
                val params = window.layoutParams as WindowManager.LayoutParams
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val at = Rect()
                Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, view.width, view.height), params.x, params.y, at)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                window.draw(canvas)
                canvas.restore()
            }
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen text: ${File(out, "screen.txt").absolutePath}\n" + screen.texts().joinToString("\n") { "  | $it" })
            println("screenshot: ${File(out, "screen.png").absolutePath}")
        } finally {
            listOf(door, thermo, starter).forEach { it.stop() }
            feed.stop()
        }
    }
}
