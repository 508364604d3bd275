/*
 * Checks podcast-episode playback through RadioController, driven against a fresh PlaybackService
 * that PlayerRule builds for each test. Each test first calls player.connect so that
 * RadioController has a MediaController. It then issues commands to RadioController and polls its
 * state flows with waitUntil, which advances Robolectric's clock while the real playback threads
 * run. Assertions compare what RadioController reports (episode, queue, position, duration) with
 * what the session's player does (customLayout, playbackParameters, currentPosition). Library's
 * stored speed and progress are checked as well.
 */
package nl.alterex.tunr.player

import androidx.media3.common.Player
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.player.PlayerRule.Companion.episodes
import nl.alterex.tunr.player.PlayerRule.Companion.idle
import nl.alterex.tunr.player.PlayerRule.Companion.station
import nl.alterex.tunr.player.PlayerRule.Companion.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Podcast episodes played through RadioController, from the stand-in's finite MP3s. */
@RunWith(RobolectricTestRunner::class)
class EpisodePlaybackTest {
    /**
     * Before each test the rule clears Library's preferences, resets RadioController's private
     * fields and builds a new service, so no state carries from one test to the next.
     */
    @get:Rule val player = PlayerRule()
    /**
     * RadioController is a singleton object, which is why the rule has to reset its fields by
     * reflection instead of creating a new one.
     */
    private val rc = RadioController
    /** Bedtime Lighthouse, newest first: ep4 (116 s), ep3, ep2, ep1. */
    private val eps = episodes("1700000105")
    /**
     * The non-null assertion throws if this is read before connect(), so every test that uses c
     * connects first.
     */
    private val c get() = player.controller!!

    /**
     * Shared wait for the common case of waiting on RadioController's own isPlaying flow.
     */
    private fun playing() = waitUntil("playing") { rc.isPlaying.value }

    @Test
    fun anEpisodeBuffersThenPlaysWithItsQueuePositionAndDuration() {
        player.connect()
        rc.playEpisode(eps[0], eps)
        assertEquals(eps[0], rc.episode.value)
        assertEquals(eps, rc.episodeQueue.value)
        assertNull(rc.station.value)
        // The check throws if any poll sees neither buffering nor playing, so the controller never
        // reports an idle gap between the call and playback.
        waitUntil("playing") { check(rc.buffering.value || rc.isPlaying.value); rc.isPlaying.value }
        // Waiting for a full second of progress shows that the position flow advances, not just
        // that it was set.
        waitUntil("the position") { rc.position.value >= 1_000 }
        // A tolerance of 500 ms accepts any duration from 115.5 s to 116.5 s for the first
        // episode.
        assertEquals(116_000.0, rc.duration.value.toDouble(), 500.0)
        assertTrue(rc.canSkip)
    }

    @Test
    fun nextAndPreviousStepThroughTheEpisodesWithoutWrappingAndPreviousAtTheFirstRestartsIt() {
        player.connect()
        // Only two episodes are queued, so the second one is the last and next has nowhere to go
        // from it.
        rc.playEpisode(eps[0], eps.take(2))
        playing()
        rc.next()
        waitUntil("the second episode") { rc.episode.value == eps[1] && rc.isPlaying.value }
        rc.seekTo(30_000)
        // At the last episode next does not wrap: after 500 ms the episode is unchanged and the
        // position is still at or past 30 s.
        rc.next()
        idle(500)
        assertEquals(eps[1], rc.episode.value)
        assertTrue(c.currentPosition >= 30_000)
        // When an earlier episode is queued, previous moves to it even 30 s into the current one.
        rc.previous()
        waitUntil("the first episode") { rc.episode.value == eps[0] && rc.isPlaying.value }
        rc.seekTo(30_000)
        idle(500)
        // At the first episode there is no earlier entry, so previous seeks to the start; under 5
        // s allows for the time played since.
        rc.previous()
        waitUntil("its start") { c.currentPosition < 5_000 && rc.isPlaying.value }
        assertEquals(eps[0], rc.episode.value)
    }

    @Test
    fun seekAndSkipsMoveThePositionAndTheSessionShowsSkipButtonsForEpisodesOnly() {
        player.connect()
        rc.playEpisode(eps[0])
        playing()
        // Read from the MediaController, so this is the layout the session publishes to outside
        // controllers.
        val buttons = c.customLayout
        assertEquals(listOf(Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD), buttons.map { it.playerCommand })
        // Button names are compared with the string resources resolved through the rule's context,
        // so they hold in any locale.
        assertEquals(listOf(R.string.skip_back_15, R.string.skip_forward_30).map(player.context::getString), buttons.map { it.displayName })
        rc.seekTo(60_000)
        waitUntil("60 s") { c.currentPosition in 60_000..61_000 }
        // These asserts run without waiting, so the position flow must update on the call: 60 s −
        // 15 s = 45 s, then 45 s + 30 s = 75 s.
        rc.skipBack()
        assertEquals(45_000.0, rc.position.value.toDouble(), 1_000.0)
        rc.skipForward()
        assertEquals(75_000.0, rc.position.value.toDouble(), 1_000.0)
        // A seek past the end is clamped, so the position equals the duration.
        rc.seekTo(1_000_000)
        assertEquals(rc.duration.value, rc.position.value)
        // Switching to a station clears the skip buttons.
        rc.play(station(1))
        waitUntil("no buttons") { c.customLayout.isEmpty() }
    }

    @Test
    fun episodesPlayAtTheSpeedLibraryKeepsAndStationsAtNormalSpeed() {
        // The speed is set before connecting, so the first episode starts at Library's stored
        // 1.5×.
        Library.setPlaybackSpeed(1.5f)
        player.connect()
        rc.playEpisode(eps[0])
        playing()
        assertEquals(1.5f, c.playbackParameters.speed)
        rc.setSpeed(1.25f)
        waitUntil("1.25x") { c.playbackParameters.speed == 1.25f }
        rc.play(station(1))
        waitUntil("1x") { c.playbackParameters.speed == 1f }
        // On a station the player stays at 1×, but the 2× is still stored, as the next episode and
        // Library.playbackSpeed show.
        rc.setSpeed(2f)
        assertEquals(1f, c.playbackParameters.speed)
        rc.playEpisode(eps[1])
        waitUntil("2x") { c.playbackParameters.speed == 2f }
        assertEquals(2f, Library.playbackSpeed.value)
    }

    @Test
    fun progressIsSavedOnPauseAndAStartedEpisodeResumesThere() {
        player.connect()
        rc.playEpisode(eps[0])
        playing()
        rc.seekTo(40_000)
        waitUntil("40 s") { rc.isPlaying.value && c.currentPosition >= 40_000 }
        // Pausing saves the progress; the 40–42 s range allows for time played between the seek
        // and the pause.
        rc.togglePlay()
        waitUntil("paused") { !rc.isPlaying.value }
        val saved = Library.progressOf(eps[0].id)!!.positionMs
        assertTrue("$saved", saved in 40_000..42_000)
        // A seek while paused is kept too, and so is the place of an episode left before it plays.
        rc.seekTo(60_000)
        // This waits on Library rather than the player, because the stored value is what is under
        // test.
        waitUntil("60 s kept") { Library.progressOf(eps[0].id)!!.positionMs in 60_000..61_000 }
        // The episode is stopped, queued again and replaced by a station before it plays, and its
        // stored 60 s must survive that switch.
        rc.stop()
        rc.playEpisode(eps[0])
        rc.play(station(1))
        waitUntil("the station") { rc.isPlaying.value }
        assertEquals(60_000.0, Library.progressOf(eps[0].id)!!.positionMs.toDouble(), 1_000.0)
        rc.playEpisode(eps[0])
        // playEpisode sets the position flow from the stored progress at once, before playback
        // begins.
        assertEquals(Library.progressOf(eps[0].id)!!.positionMs, rc.position.value)
        playing()
        assertTrue(c.currentPosition >= 60_000)
    }

    @Test
    fun anEpisodePlayedToItsEndIsMarkedFinishedOnTheWayToTheNextAndAtTheEnd() {
        player.connect()
        rc.playEpisode(eps[0], eps.take(2))
        playing()
        // One second before the end of the first of two queued episodes, so the player moves on to
        // the second by itself.
        rc.seekTo(rc.duration.value - 1_000)
        waitUntil("the next episode") { rc.episode.value == eps[1] && rc.isPlaying.value }
        // progressOf yields null for an episode with no record, so the assertion also shows that a
        // record was written.
        assertTrue(Library.progressOf(eps[0].id)!!.finished)
        rc.seekTo(rc.duration.value - 1_000)
        // Library marks it finished once 95% is played, here already while the player buffers after
        // the seek: the end is the player's, which reaches this controller through the session.
        waitUntil("the end") { Library.progressOf(eps[1].id)?.finished == true && c.playbackState == Player.STATE_ENDED }
        // The second episode is the last in the queue, so after its end nothing plays.
        assertFalse(rc.isPlaying.value)
    }
}
