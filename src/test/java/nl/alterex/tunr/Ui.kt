package nl.alterex.tunr

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Shadows.shadowOf

/**
 * Drives an activity's Compose content under Robolectric the way a user would: reads the texts
 * and descriptions it shows and clicks them. No ui-test library is served here, so it walks the
 * semantics tree itself.
 */
class Ui(private val activity: Activity) {
    /**
     * A previous test may have left Compose's main dispatcher waiting, so it is freed before any
     * screen is read.
     */
    init { freeMainDispatcher() }

    /**
     * Lets frames, main-thread work and background loads run for about [ms] of wall time. Robolectric's
     * clock moves as much as the wall clock did, so a stream that arrives in real time keeps up, but
     * by 50 ms at most a step, so that frames slower to draw than they last cannot pile up.
     */
    fun settle(ms: Long = 300) {
        // End and step are both wall time; the loop runs at least once, even for 0 ms.
        val end = System.currentTimeMillis() + ms
        var last = System.nanoTime()
        do {
            val now = System.nanoTime()
            // The step is capped at 50 ms. After a 120 ms frame the clock moves only 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(minOf(now - last, 50_000_000)))
            last = now
            // Compose lays out changed content (a lazy list's new items) when the view draws, and
            // Robolectric draws nothing: lay it out here.
            windows().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
            // Background loads get real time to run; the next step moves the clock by that much.
            Thread.sleep(8)
        } while (System.currentTimeMillis() < end)
    }

    /** Settles until [check] holds, failing after [timeoutMs]. */
    fun until(timeoutMs: Long = 10_000, what: String = "condition", check: Ui.() -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The check runs first, so a condition that already holds costs no settle.
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; shown: ${texts()}")
            settle(50)
        }
    }

    /**
     * Compose roots can sit at any depth of a window's views, and a window can hold several.
     */
    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The activity's window and those over it (dialogs, menus), the topmost first, as a user meets them. */
    private fun windows(): List<View> {
        // WindowManagerGlobal keeps every window's root view in the order they were added, read
        // here through its private mViews.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        // Reversed, the last window added (a dialog, a menu) comes first. With no windows listed,
        // the activity's own view is used.
        return views.filterIsInstance<View>().reversed().ifEmpty { listOf(activity.window.decorView) }
    }

    /** The nodes window by window, the topmost first; in each in tree order, or [topmostFirst] as drawn over each other. */
    private fun nodes(topmostFirst: Boolean = false): List<SemanticsNode> {
        // Pre-order: a node comes before its children, as in tree order.
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return windows().flatMap { window ->
            roots(window).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }.let { if (topmostFirst) it.reversed() else it }
        }
    }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and content description shown, in tree order. */
    fun texts(): List<String> = nodes().flatMap(::labels)

    fun shows(text: String) = texts().any { it.contains(text) }

    /**
     * True when the node or any descendant shows the text, so a button matches by its label's
     * text.
     */
    private fun within(n: SemanticsNode, text: String): Boolean = labels(n).any { it.contains(text) } || n.children.any { within(it, text) }

    /** Whether the node that holds the focus shows [text] itself or in its content. */
    fun focuses(text: String) = nodes().any { it.config.getOrNull(SemanticsProperties.Focused) == true && within(it, text) }

    /**
     * Clicks the topmost node that can be and shows [text] itself or in its content; or does another
     * [action] of a user's there (a long press, the D-pad's focus).
     */
    fun click(text: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) {
        val all = nodes(topmostFirst = true)
        // Topmost first, so a dialog's button wins over the same text on the screen beneath it.
        val target = all.firstOrNull { it.config.getOrNull(action) != null && within(it, text) }
            ?: throw AssertionError("nothing clickable shows \"$text\"; shown: ${texts()}")
        // An action without a function does nothing here, but the settle still runs.
        target.config[action].action?.invoke()
        settle(100)
    }

    /** Taps the screen where [text] is shown, as a finger does, whatever lies over it. */
    fun tap(text: String) {
        // The first node in tree order showing the text, not the topmost. It throws if none shows
        // it.
        val at = nodes().first { n -> labels(n).any { it.contains(text) } }.boundsInWindow.center
        val time = SystemClock.uptimeMillis()
        // Down and up at the same time and point make a tap, dispatched through the activity to
        // whatever lies there.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { activity.dispatchTouchEvent(MotionEvent.obtain(time, time, it, at.x, at.y, 0)) }
        settle(100)
    }

    companion object {
        /**
         * Compose's main dispatcher posts to the main looper once and then waits for that post to run.
         * Robolectric drops what is still queued there when a test ends, which would leave it waiting
         * for good, and every later screen in this JVM still: free it before a screen is driven.
         */
        private fun freeMainDispatcher() {
            // The private flags are reached by reflection. Clearing both lets the dispatcher post
            // to the looper afresh.
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
                main.javaClass.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
            }
            // An empty task makes the dispatcher post again to the current main looper.
            main.dispatch(EmptyCoroutineContext, Runnable {})
        }

        /**
         * As Compose's test rule does: an endless animation (a spinner, the equalizer) waits instead
         * of asking for frame after frame, which under Robolectric's clock never lets the screen
         * settle. Called before the activity is built.
         */
        @OptIn(InternalComposeUiApi::class)
        fun stillEndlessAnimations() = WindowRecomposerPolicy.setFactory { root ->
            root.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                // awaitCancellation suspends until the composition is cancelled, so the animation
                // never asks for a frame.
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            })
        }
    }
}
