/*
 * Checks the text helpers of the podcast screens under the US locale and UTC. The length and count
 * helpers are called inside an activity's composition, and idling the main looper runs it so that
 * the results land in texts. The clock, date and speed helpers are called directly. The previous
 * time zone is restored after each test.
 */
package nl.alterex.tunr.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The texts the podcast screens show for lengths, dates, counts and speeds. */
@RunWith(RobolectricTestRunner::class)
class PodcastFormatTest {
    /**
     * Captured when the class is built, before english() changes it, so restore() brings back the
     * earlier zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun english() {
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    @After
    fun restore() = TimeZone.setDefault(zone)

    @Test
    fun lengthsRoundToMinutesAndCountsUseTheLocalesDigits() {
        var texts = listOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // 10 000 ms rounds up to "1 min" and 89 999 ms stays at 1; 90 000 ms (1.5 min) gives
            // 2; 5 400 000 ms is 90 min, "1 h 30 min"; 0 gives an empty text.
            texts = listOf(
                formatDurationShort(0), formatDurationShort(10_000), formatDurationShort(89_999),
                formatDurationShort(90_000), formatDurationShort(5_400_000),
                episodeCount(1), episodeCount(1234),
            )
        }
        shadowOf(Looper.getMainLooper()).idle()
        // "1,234" shows the US locale's digit grouping.
        assertEquals(listOf("", "1 min", "1 min", "2 min", "1 h 30 min", "1 episode", "1,234 episodes"), texts)
    }

    @Test
    fun clockDateAndSpeed() {
        // 3 725 000 ms is 1 h 2 min 5 s; 59 999 ms drops its partial second to 0:59; a negative
        // value shows 0:00.
        assertEquals("1:02:05", formatClock(3_725_000))
        assertEquals("0:59", formatClock(59_999))
        assertEquals("0:00", formatClock(-5_000))
        assertEquals("Mar 7, 2024", formatEpisodeDate("2024-03-07T10:15:00Z"))
        // 23:30 at +02:00 is 21:30 UTC, still 7 March; surrounding spaces are ignored, and text
        // that does not parse gives "".
        assertEquals("Mar 7, 2024", formatEpisodeDate("2024-03-07T23:30:00+02:00"))
        assertEquals("Mar 7, 2024", formatEpisodeDate(" 2024-03-07 "))
        assertEquals("", formatEpisodeDate("yesterday"))
        assertEquals("1.25×", speedLabel(1.25f))
        // A whole speed shows no decimals.
        assertEquals("2×", speedLabel(2f))
    }
}
