/*
 * Checks RadioController's sleep timer: a minute timer that pauses at its deadline, the default
 * timer that Library's settings start when a station plays, and the mode that pauses at an
 * episode's end. Deadlines come from SystemClock.uptimeMillis, so moving Robolectric's clock with
 * idle is what makes the timer fire. The rule's after() clears any timer with setSleepTimer(0).
 */
package nl.alterex.tunr.player

import android.os.SystemClock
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

/** The sleep timer: in minutes on Robolectric's clock (see robolectric.properties), and at an episode's end. */
@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    @get:Rule val player = PlayerRule()
    private val rc = RadioController

    @Test
    fun aMinuteTimerPausesWhenItRunsOut() {
        player.connect()
        rc.play(station(1))
        waitUntil("playing") { rc.isPlaying.value }
        rc.setSleepTimer(1)
        // The deadline is uptime plus minutes × 60 000, so one minute is now + 60 000.
        assertEquals(SystemClock.uptimeMillis() + 60_000, rc.sleepUntil.value)
        // After 59 s the deadline is still ahead and the player keeps playWhenReady.
        idle(59_000)
        assertTrue(player.controller!!.playWhenReady)
        // 1.5 s more makes 60.5 s, past the deadline: the player pauses and sleepUntil goes back
        // to null.
        idle(1_500)
        assertFalse(player.controller!!.playWhenReady)
        assertNull(rc.sleepUntil.value)
        // RadioController's flows follow the pause a little later than the controller, hence the
        // wait.
        waitUntil("paused") { !rc.isPlaying.value && !rc.buffering.value }
    }

    @Test
    fun aStationStartsTheDefaultTimerUnlessOneRunsAndTheEpisodeEndCancelsItOnRadio() {
        Library.updateSettings { it.copy(defaultSleepMinutes = 30) }
        player.connect()
        // A timer that is already running is not replaced by the default when a station starts.
        rc.setSleepTimer(5)
        val five = rc.sleepUntil.value
        rc.play(station(1))
        assertEquals(five, rc.sleepUntil.value)
        rc.setSleepTimer(0)
        rc.play(station(2))
        // With no timer running, the station starts the 30-minute default: now + 30 × 60 000 = now
        // + 1 800 000.
        assertEquals(SystemClock.uptimeMillis() + 30 * 60_000, rc.sleepUntil.value)
        // On a station this clears the running timer and leaves the end-of-episode mode off.
        rc.setSleepAtEndOfEpisode()
        assertNull(rc.sleepUntil.value)
        assertFalse(rc.sleepEndOfEpisode.value)
    }

    @Test
    fun theEndOfEpisodeTimerPausesInsteadOfGoingOnToTheNext() {
        // The first two episodes the lookup returns, queued in that order below.
        val (first, second) = episodes("1700000105").take(2)
        player.connect()
        rc.playEpisode(first, listOf(first, second))
        waitUntil("playing") { rc.isPlaying.value }
        rc.setSleepAtEndOfEpisode()
        assertTrue(rc.sleepEndOfEpisode.value)
        // 1.5 s before the end; the player moves on to the second episode, but the mode pauses it
        // there.
        rc.seekTo(rc.duration.value - 1_500)
        waitUntil("the next episode") { rc.episode.value == second }
        waitUntil("paused") { !player.controller!!.playWhenReady }
        // The mode turns itself off once it has paused playback.
        assertFalse(rc.sleepEndOfEpisode.value)
    }
}
