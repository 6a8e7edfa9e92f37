/*
 * Test helper: reads and drives MainActivity's Compose UI under Robolectric through the
 * semantics tree of its root view, and runs the main looper until the UI settles.
 */
package info.fenvefen.prov

import android.app.Activity
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** The visible texts and click actions of [activity]'s Compose content. */
class Screen(val activity: Activity) {

    companion object {
        /**
         * Starts MainActivity. Frames run only as the clock moves on, so the news badge's endless
         * pulse cannot keep the looper busy forever.
         */
        fun start(): Screen {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            restartComposeFrames()
            // The view-model factory keeps the Application of the first test in this JVM and would
            // hand it to this test's view model (whose stored records are another test's).
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            return Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }

        /**
         * Compose's main dispatcher outlives a test. Robolectric's reset between tests drops the
         * frame callback that dispatcher had posted but leaves it marked as posted, so no later test
         * would recompose; this posts it again.
         */
        private fun restartComposeFrames() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback")
                .apply { isAccessible = true }.get(dispatcher) as Choreographer.FrameCallback
            dispatcher.choreographer.postFrameCallback(callback)
        }
    }

    private fun root(view: View): ViewRootForTest? = when {
        view is ViewRootForTest -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    /** The activity's window and the dialog and popup windows over it (menus too), topmost first. */
    fun windows(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        views.filterIsInstance<View>().reversed()
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: listOf(activity.window.decorView)

    private fun nodes(): List<SemanticsNode> =
        windows().mapNotNull(::root).flatMap {
            // Lazy lists compose their items while measuring, which Robolectric leaves to drawing.
            it.measureAndLayoutForTest()
            it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        }

    private fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /** Every text on screen, one entry a node. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    /**
     * Runs frames and posted work for [ms], on the looper's clock and in real time for background
     * threads, so a slow first frame (class loading) does not cut the frames short.
     */
    fun idle(ms: Long = 200) {
        val end = System.currentTimeMillis() + ms
        var frames = 0
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end || ++frames < ms / 16)
    }

    /** Waits up to [ms] for a node whose text contains [text]; fails with what is shown. */
    fun waitFor(text: String, ms: Long = 10_000): Screen {
        val end = System.currentTimeMillis() + ms
        while (texts().none { text in it }) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; screen: ${texts()}" }
            idle(50)
        }
        return this
    }

    /** Types [value] into the text field labelled [label], replacing what it held. */
    fun type(label: String, value: String): Screen {
        waitFor(label)
        val node = nodes().first { label in textOf(it) && it.config.getOrNull(SemanticsActions.SetText) != null }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
        return this
    }

    /** Clicks the [nth] (from 1) clickable node whose text contains [text], then lets the UI settle. */
    fun click(text: String, nth: Int = 1): Screen {
        waitFor(text)
        val node = nodes().filter { text in textOf(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }[nth - 1]
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }
}

/**
 * Runs the main looper (16 ms frames) with real time passing for background work until [cond]
 * holds; fails after [ms] naming [what].
 */
fun awaitUntil(what: String, ms: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(5)
    }
}
