/*
 * Test helper: reads and drives MainActivity's Compose UI under Robolectric through the
 * semantics tree of its root view, and runs the main looper until the UI settles.
 */
package info.fenvefen.prov

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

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
            return Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }
    }

    private fun root(view: View): ViewRootForTest? = when {
        view is ViewRootForTest -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(): List<SemanticsNode> =
        root(activity.window.decorView)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true) ?: emptyList()

    private fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /** Every text on screen, one entry a node. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    /** Runs frames and posted work, real time passing for background threads, for [ms]. */
    fun idle(ms: Long = 200) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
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

    /** Clicks the first clickable node whose text contains [text], then lets the UI settle. */
    fun click(text: String): Screen {
        waitFor(text)
        val node = nodes().first { text in textOf(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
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
