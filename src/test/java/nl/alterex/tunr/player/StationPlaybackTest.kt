/*
 * Plays stations through RadioController against the per-test service from PlayerRule. Covers
 * buffering then playback, now-playing metadata and artwork, queue steps that wrap, toggle and
 * stop, the delayed error display with retry, and the rule that autoplays the last station once
 * per launch. Songs read from the local JSON file are the values the stream's now-playing data
 * must match, and recents are read back from Library.
 */
package nl.alterex.tunr.player

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.File
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import nl.alterex.tunr.data.Http
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.NowPlaying
import nl.alterex.tunr.data.Station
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

/** Stations played through RadioController, from the stand-in streams. */
@RunWith(RobolectricTestRunner::class)
class StationPlaybackTest {
    @get:Rule val player = PlayerRule()
    private val rc = RadioController

    /** The stand-in's playlist for station 1 (pop). */
    private val songs = Http.json.parseToJsonElement(File("stubs/data/songs.json").readText())
        .jsonObject.getValue("pop").jsonArray.map { NowPlaying.parse(it.jsonPrimitive.content) }

    @Test
    fun aStationBuffersThenPlaysWithItsTitleArtworkAndARecent() {
        player.connect()
        val queue = listOf(station(1), station(2), station(3))
        rc.play(station(1), queue)
        assertEquals(station(1), rc.station.value)
        // As with episodes, the check throws if a poll sees neither buffering nor playing.
        waitUntil("playing") { check(rc.buffering.value || rc.isPlaying.value); rc.isPlaying.value }
        assertFalse(rc.buffering.value)
        assertEquals(queue, rc.queue.value)
        waitUntil("artwork") { rc.artwork.value != null }
        val np = rc.nowPlaying.value!!
        assertTrue("$np", np in songs)
        // The song search's artwork, asked for at 600 px.
        val song = "${np.artist} ${np.title}".lowercase().replace(Regex("[^a-z0-9]+"), "-")
        assertEquals("https://art.tunr.test/song/$song/600x600bb.png", rc.artwork.value)
        // Playing a station adds it to Library's recents.
        assertEquals(listOf(station(1)), Library.recents.value)
    }

    @Test
    fun nextAndPreviousStepThroughTheQueueAndWrapAround() {
        player.connect()
        // Starting at the second of three: next gives 3, next again wraps to 1, and previous wraps
        // back to 3.
        rc.play(station(2), listOf(station(1), station(2), station(3)))
        waitUntil("playing") { rc.isPlaying.value }
        rc.next()
        waitUntil("station 3") { rc.station.value == station(3) && rc.isPlaying.value }
        rc.next()
        waitUntil("station 1") { rc.station.value == station(1) && rc.isPlaying.value }
        rc.previous()
        waitUntil("station 3") { rc.station.value == station(3) && rc.isPlaying.value }
        // Recents list each station once, newest first; station 3 was played twice and sits only
        // at the front.
        assertEquals(listOf(3, 1, 2).map(::station), Library.recents.value)
    }

    @Test
    fun togglePlayCancelsBufferingPausesAndResumesAndStopClears() {
        player.connect()
        rc.play(station(1))
        // togglePlay while buffering cancels it, so a second later neither flag is set.
        rc.togglePlay()
        idle(1_000)
        assertFalse(rc.buffering.value || rc.isPlaying.value)
        rc.togglePlay()
        waitUntil("playing") { rc.isPlaying.value }
        rc.togglePlay()
        waitUntil("paused") { !rc.isPlaying.value }
        assertFalse(rc.buffering.value)
        rc.togglePlay()
        waitUntil("playing again") { rc.isPlaying.value }
        rc.stop()
        waitUntil("stopped") { !rc.isPlaying.value }
        // stop clears both the station and the queue.
        assertNull(rc.station.value)
        assertEquals(emptyList<Station>(), rc.queue.value)
    }

    @Test
    fun aDeadStreamShowsItsErrorOnlyAfterTheDelayAndRetryTriesAgain() {
        player.connect()
        var failedAt = 0L
        // The listener records Robolectric's uptime at the player's error, so the display delay is
        // measured from that moment.
        player.controller!!.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { failedAt = SystemClock.uptimeMillis() }
        })
        rc.play(station(7))
        waitUntil("the player's error", stepMs = 100) { failedAt > 0 }
        // This moves the clock to 2 450 ms after the error, where no error is shown yet; 100 ms
        // more (2 550 ms) shows it.
        idle(failedAt + 2_450 - SystemClock.uptimeMillis())
        assertFalse(rc.error.value)
        idle(100)
        assertTrue(rc.error.value)
        assertFalse(rc.buffering.value)
        // retry clears the error at once and keeps the station; the same stream then fails again.
        rc.retry()
        assertFalse(rc.error.value)
        assertEquals(station(7), rc.station.value)
        waitUntil("the error again", stepMs = 100) { rc.error.value }
    }

    @Test
    fun atLaunchTheLastStationPlaysWithTheRecentsWhenTheSettingIsOn() {
        // Station 2 is added last, so it leads the recents.
        Library.addRecent(station(3))
        Library.addRecent(station(2))
        Library.updateSettings { it.copy(autoplayLast = true) }
        // As at launch: asked before the controller is connected.
        rc.connect(player.context)
        // This is called before the controller is connected, so the play has to wait for the
        // connection.
        rc.autoplayLastIfWanted()
        waitUntil("playing") { rc.isPlaying.value }
        assertEquals(station(2), rc.station.value)
        // The queue becomes the recents list, in recents order.
        assertEquals(listOf(station(2), station(3)), rc.queue.value)
    }

    @Test
    fun autoplayIsTriedOncePerLaunchEvenWithTheSettingOff() {
        Library.addRecent(station(2))
        // The setting is off here, yet this call uses up the one attempt per launch; the rule
        // resets autoplayChecked for each test.
        rc.autoplayLastIfWanted()
        Library.updateSettings { it.copy(autoplayLast = true) }
        rc.autoplayLastIfWanted()
        // No connect happens in this test; the null station shows that no play was started.
        assertNull(rc.station.value)
    }
}
