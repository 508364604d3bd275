/*
 * Drives the podcast page and the episode page, each in a fresh activity from showScreen, after
 * readyData has set up the Library, the station directory and the podcast lookup for one country.
 * The pages load episodes asynchronously, so each test first waits with ui.until for text that
 * proves loading finished, then asserts on what is shown. Taps are checked against shared
 * singletons: follows and progress in Library, and the episode, queue and position in
 * RadioController.
 */
package nl.alterex.tunr.ui.screens

import android.content.Context
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import nl.alterex.tunr.Device
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Podcast
import nl.alterex.tunr.data.PodcastApi
import nl.alterex.tunr.player.RadioController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A podcast's page and an episode's page against the podcast stand-in (Bedtime Lighthouse). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class PodcastScreensTest {
    /**
     * The expected default order. Its last entry is the oldest episode; once it is shown, the
     * whole list is on screen and the order can be compared.
     */
    private val newestFirst = listOf(
        "4. The moon's lost sock", "3. A boat made of paper", "2. Owl counts the stars", "1. The sleepy whale",
    )

    @Test
    fun episodesListNewestOrOldestFirstAndThePodcastIsFollowedAndUnfollowed() {
        readyData()
        val (_, ui) = showScreen { PodcastDetailScreen(Podcast(id = "1700000105", name = "Bedtime Lighthouse")) {} }
        ui.until(30_000) { shows("Little Beacon Studios") && shows(newestFirst.last()) }
        // Keeps only texts shaped like a numbered title (one digit, a dot, a space). This drops
        // the publisher line and the button labels. A "10. …" title would not match.
        fun episodes() = ui.texts().filter { it.matches(Regex("\\d\\. .*")) }
        assertEquals(newestFirst, episodes())
        // The toggle re-sorts the episodes already loaded, so the expected order is exactly the
        // reverse.
        ui.click("Oldest first")
        assertEquals(newestFirst.reversed(), episodes())

        // The button's label changes to "Following", and that same button unfollows.
        ui.click("Follow")
        assertTrue(Library.isFollowing("1700000105") && ui.shows("Following"))
        ui.click("Following")
        assertFalse(Library.isFollowing("1700000105"))

        // A podcast that the country's directory doesn't list has no episodes here.
        val (_, other) = showScreen { PodcastDetailScreen(Podcast(id = "1700000102", name = "The Awkward Pause")) {} }
        other.until(30_000) { shows("No episodes") }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun onATvThePodcastsPageFocusesPlayFirst() {
        // Device keeps what it reads from the context it is given, so it is initialised here under
        // this test's television qualifier.
        readyData()
        val context = ApplicationProvider.getApplicationContext<Context>()
        Device.init(context)
        try {
            // Out of touch mode, as on a TV.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            val (_, ui) = showScreen { PodcastDetailScreen(Podcast(id = "1700000105", name = "Bedtime Lighthouse")) {} }
            // Having "Play latest" focused, while "Follow" is not, shows that play is the page's
            // first focus target.
            ui.until(what = "the focus on play") { focuses("Play latest") }
            assertFalse(ui.focuses("Follow"))
        } finally {
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            // Re-initialises Device with a normal UI mode, so later tests in the process are not
            // treated as a television.
            Device.init(context.createConfigurationContext(Configuration().apply { uiMode = Configuration.UI_MODE_TYPE_NORMAL }))
        }
    }

    @Test
    fun anEpisodeLeftHalfwayResumesThereWithThePodcastsEpisodesQueuedAndIsMarkedPlayedOrNot() {
        readyData()
        // Runs the lookup to completion on the test thread. The !! fails the test if the podcast
        // is not found; the pair's second component is the episode list.
        val episodes = runBlocking { PodcastApi.lookup("1700000105", "nl")!!.second }
        val episode = episodes[1]
        // Clears any finished mark left by an earlier test, because a played episode would offer
        // Play, not Resume.
        Library.markFinished(episode, false)
        // Position 30_000 of 90_000: a third of the way in and not finished, which gives the page
        // its Resume button.
        Library.saveProgress(episode, 30_000, 90_000)
        val (_, page) = showScreen { EpisodeDetailScreen(episode, episodes) {} }
        page.until { shows("Resume") && shows("Mark as played") }

        // Resume hands the player the episode, the podcast's full list as the queue, and the saved
        // position.
        page.click("Resume")
        assertEquals(episode, RadioController.episode.value)
        assertEquals(episodes, RadioController.episodeQueue.value)
        assertEquals(30_000L, RadioController.position.value)

        page.click("Mark as played")
        assertTrue(Library.progressOf(episode.id)!!.finished)
        // A finished episode offers Play again, not Resume, even though its saved position
        // remains.
        assertTrue(page.shows("Mark as unplayed") && page.shows("Play") && !page.shows("Resume"))
        page.click("Mark as unplayed")
        assertFalse(Library.progressOf(episode.id)!!.finished)
        assertTrue(page.shows("Mark as played"))
    }
}
