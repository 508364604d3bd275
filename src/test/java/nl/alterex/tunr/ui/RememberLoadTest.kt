/*
 * Hosts rememberLoad in a real activity composition and counts how often its block runs. The first
 * run throws, retry runs the block again, a recomposition caused by unrelated state does not, and
 * a new key does. idle runs the main looper so the composition and the load finish before each
 * assert.
 */
package nl.alterex.tunr.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** rememberLoad in a real composition: its block's runs, failures and retries. */
@RunWith(RobolectricTestRunner::class)
class RememberLoadTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun retryRunsTheBlockAgainAndRecompositionKeepsWhatLoaded() {
        // Counts every run; each result embeds the count, so a value shows which run produced it.
        var runs = 0
        var load: LoadState<String>? = null
        val unrelated = mutableIntStateOf(0)
        val key = mutableStateOf("a")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // Reading this state subscribes the content to it, so incrementing it forces a
            // recomposition.
            unrelated.intValue
            load = rememberLoad(key.value) {
                runs++
                if (runs == 1) throw IOException("offline") else "${key.value} $runs"
            }
        }
        idle()
        // The IOException from the first run ends up as failed state instead of escaping the
        // composition.
        assertTrue(load!!.failed)

        // Same key: only retry runs the block again.
        load!!.retry()
        idle()
        assertEquals("a 2", load!!.value)

        unrelated.intValue++
        idle()
        // The recomposition kept both the loaded value and the run count of 2.
        assertEquals(2, runs)
        assertEquals("a 2", load!!.value)

        key.value = "b"
        idle()
        // A new key runs the block a third time: "b 3".
        assertEquals("b 3", load!!.value)
    }
}
