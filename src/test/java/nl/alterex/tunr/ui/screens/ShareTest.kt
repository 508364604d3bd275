/*
 * Checks ShareLinks and the shareStation and shareEpisode calls, which start a chooser on the
 * application context. shared() takes the next started activity from Robolectric's shadow and
 * asserts it is a "Share" chooser wrapping a plain-text send. It returns that send's subject and
 * text. Each share call is read with exactly one shared() call.
 */
package nl.alterex.tunr.ui.screens

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.player.PlayerRule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Stations and episodes are shared as a text with a link to the web app, through the share chooser. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The base every expected link starts with; routes follow after its '#'.
     */
    private val web = "https://radioapp.example/web/#"

    /** The chooser's send intent: its subject and text. */
    private fun shared(): Pair<String?, String?> {
        // Takes the oldest started intent off the queue, so reads match the order of the share
        // calls.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        return send.getStringExtra(Intent.EXTRA_SUBJECT) to send.getStringExtra(Intent.EXTRA_TEXT)
    }

    @Test
    fun linksCarryTheIdsEncodedSoASlashOrHashCannotCutTheRoute() {
        // Letters, digits and hyphens need no encoding, so the id passes through unchanged.
        assertEquals("$web/station/9c1e0000-7a11-4d00-8000-000000000001", ShareLinks.station("9c1e0000-7a11-4d00-8000-000000000001"))
        assertEquals("$web/podcast/1700000101", ShareLinks.podcast("1700000101"))
        // "tag:ep/6#x" becomes tag%3Aep%2F6%23x: ':' is %3A, '/' is %2F and '#' is %23. The id
        // stays one path segment.
        assertEquals("$web/episode/1700000101/tag%3Aep%2F6%23x", ShareLinks.episode("1700000101", "tag:ep/6#x"))
    }

    @Test
    fun aStationIsSharedWithItsNameAndLink() {
        val s = PlayerRule.station(1).copy(name = "  Grachtengordel   FM ")
        shareStation(app, s)
        // Runs of spaces collapse and the ends are trimmed, giving "Grachtengordel FM" in both the
        // subject and the text.
        assertEquals("Grachtengordel FM" to "Listen to Grachtengordel FM on Tunr: $web/station/${s.uuid}", shared())
    }

    @Test
    fun anEpisodeIsSharedWithItsTitleItsPodcastWhenNamedAndItsLink() {
        val e = Episode(id = "ep6", podcastId = "1700000101", podcastName = "Ledger & Latte", title = "6. Selling the business")
        shareEpisode(app, e)
        // The subject is the title; the text is the title, "·", the podcast name, a newline and
        // the link.
        assertEquals(e.title to "6. Selling the business · Ledger & Latte\n$web/episode/1700000101/ep6", shared())
        shareEpisode(app, e.copy(podcastName = ""))
        // With an empty podcast name, the separator and the name are left out.
        assertEquals(e.title to "6. Selling the business\n$web/episode/1700000101/ep6", shared())
    }
}
