/*
 * Checks Library's persisted favourites, recents, searches, map searches, country, settings,
 * follows and episode progress. Each test clears the preferences file named by Library.PREFS and
 * relaunches. It then makes its calls and relaunches again, so that the assertions see what was
 * read back from storage, not what was held in memory. relaunch clears Library's private
 * initialized field by reflection before calling init again, so renaming that field breaks every
 * test here.
 */
package nl.alterex.tunr.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Library's rules, each checked again after a fresh init reads them back from storage. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun station(n: Int) = Station(uuid = "u$n", name = "Station $n", streamUrl = "https://s/$n")

    /** A new launch: Library reads everything back from its preferences. */
    private fun relaunch() {
        Library::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(Library, false)
        Library.init(context)
    }

    @Before
    fun clean() {
        // commit, not apply, so the clear is on storage before relaunch reads it.
        context.getSharedPreferences(Library.PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        relaunch()
    }

    @Test
    fun favoritesToggleToTheFrontAndRefreshKeepsOrder() {
        Library.toggleFavorite(station(1))
        Library.toggleFavorite(station(2))
        Library.toggleFavorite(station(3))
        // Toggling u2 a second time removes it; favourites are kept newest first, so adding u1, u2
        // and u3 and then removing u2 leaves u3, u1.
        Library.toggleFavorite(station(2))
        // refreshFavorites replaces the stored copy of a matching uuid, here u1's name, without
        // moving it.
        Library.refreshFavorites(listOf(station(1).copy(name = "Renamed")))
        relaunch()
        assertEquals(listOf("u3", "u1"), Library.favorites.value.map { it.uuid })
        assertEquals("Renamed", Library.favorites.value[1].name)
        assertTrue(Library.isFavorite("u3"))
        Library.removeFavorite("u3")
        relaunch()
        assertFalse(Library.isFavorite("u3"))
    }

    @Test
    fun recentsMoveToTheFrontCapAt30AndTheLastStationOutlivesClearing() {
        (1..32).forEach { Library.addRecent(station(it)) }
        // The 32 adds leave u32 down to u3 under the cap of 30; re-adding u20 moves it to the
        // front with no duplicate, giving u20, u32, u31.
        Library.addRecent(station(20))
        relaunch()
        assertEquals(30, Library.recents.value.size)
        assertEquals(listOf("u20", "u32", "u31"), Library.recents.value.take(3).map { it.uuid })
        assertEquals(1, Library.recents.value.count { it.uuid == "u20" })
        Library.clearRecents()
        relaunch()
        assertTrue(Library.recents.value.isEmpty())
        // getLastStation still answers u20 after clearRecents and a relaunch.
        assertEquals("u20", Library.getLastStation()?.uuid)
    }

    @Test
    fun searchesAreTrimmedDedupedIgnoringCaseAndCappedAt8() {
        Library.addSearch(" x ")
        (1..9).forEach { Library.addSearch("query $it") }
        // Trace: " x " is stored as "x"; the nine queries push the list past 8, so x and query 1
        // drop off. "  QUERY 5 " is trimmed, replaces query 5 regardless of case and moves to the
        // front with its new spelling. Removing query 9 then leaves seven.
        Library.addSearch("  QUERY 5 ")
        Library.removeSearch("query 9")
        relaunch()
        assertEquals(listOf("QUERY 5", "query 8", "query 7", "query 6", "query 4", "query 3", "query 2"), Library.recentSearches.value)
        Library.clearSearches()
        relaunch()
        assertTrue(Library.recentSearches.value.isEmpty())
    }

    @Test
    fun mapSearchesDedupeOnLabelAndCountryAndKeepFive() {
        val amsterdam = MapPlace("Amsterdam", "Noord-Holland, Nederland", 52.37, 4.89, "NL")
        Library.addMapSearch(MapRecent("Amsterdam", "NL", amsterdam))
        Library.addMapSearch(MapRecent("amsterdam", "US"))
        // Entries are the same when label and country match ignoring case: AMSTERDAM NL replaces
        // Amsterdam NL, while amsterdam US is kept until the four places push the list past five
        // and drop it.
        Library.addMapSearch(MapRecent("AMSTERDAM", "NL", amsterdam))
        (1..4).forEach { Library.addMapSearch(MapRecent("Place $it", "DE")) }
        relaunch()
        val labels = Library.mapSearches.value.map { it.label to it.countryCode }
        assertEquals(listOf("Place 4" to "DE", "Place 3" to "DE", "Place 2" to "DE", "Place 1" to "DE", "AMSTERDAM" to "NL"), labels)
        // The MapPlace attached to an entry is read back intact, down to its latitude.
        assertEquals(52.37, Library.mapSearches.value.last().place!!.lat, 0.0)
        Library.clearMapSearches()
        relaunch()
        assertTrue(Library.mapSearches.value.isEmpty())
    }

    @Test
    fun countryIsStoredUppercaseAndAnotherCountryDropsTheRegion() {
        Library.setCountry(Country("nl", "The Netherlands", 10))
        Library.setLocalRegion("Utrecht")
        // Setting NL after nl keeps the region, so the country comparison ignores case; the code
        // is stored uppercase either way.
        Library.setCountry(Country("NL", "The Netherlands", 10))
        relaunch()
        assertEquals("NL", Library.country.value?.code)
        assertEquals("Utrecht", Library.localRegion.value)
        // A different country, also given lowercase, clears the local region.
        Library.setCountry(Country("de", "Germany", 5))
        relaunch()
        assertEquals("DE", Library.country.value?.code)
        assertNull(Library.localRegion.value)
    }

    @Test
    fun settingsAndSpeedAreKeptAndTheSpeedClamped() {
        Library.updateSettings { it.copy(language = "nl", defaultSleepMinutes = 30, autoplayLast = true, shareStats = false) }
        // The speed is held between 0.8 and 2.0: 3.5 is stored as 2.0 here, and 0.5 as 0.8 below.
        Library.setPlaybackSpeed(3.5f)
        relaunch()
        assertEquals(Settings(language = "nl", defaultSleepMinutes = 30, autoplayLast = true, shareStats = false), Library.settings.value)
        assertEquals(2.0f, Library.playbackSpeed.value)
        Library.setPlaybackSpeed(0.5f)
        relaunch()
        assertEquals(0.8f, Library.playbackSpeed.value)
    }

    @Test
    fun followingTogglesAndRefreshNeverStartsFollowing() {
        val p = Podcast(id = "p1", name = "One")
        Library.toggleFollow(p)
        Library.refreshFollowed(p.copy(name = "One, renamed"))
        // refreshFollowed only updates a podcast already followed; p2 is not added.
        Library.refreshFollowed(Podcast(id = "p2", name = "Two"))
        relaunch()
        assertEquals(listOf("One, renamed"), Library.followedPodcasts.value.map { it.name })
        assertFalse(Library.isFollowing("p2"))
        Library.toggleFollow(p)
        relaunch()
        assertTrue(Library.followedPodcasts.value.isEmpty())
    }

    @Test
    fun progressFinishesAt95PercentAndContinueListeningTakesTheStartedOnes() {
        // A description of 100 words inside HTML, used below to check that stored episodes keep
        // only a plain summary.
        val long = "<p>" + "word ".repeat(100) + "</p>"
        val a = Episode(id = "a", title = "A", durationMs = 60_000, description = long)
        val b = Episode(id = "b", title = "B", durationMs = 60_000)
        // The duration passed is 0, yet the fraction comes out 0.5, which matches the episode's
        // own 60 000 ms: 30 000 / 60 000.
        Library.saveProgress(a, 30_000, 0)
        // Sleeping makes the two saves fall in different milliseconds.
        Thread.sleep(2)
        // 57 000 of 60 000 is exactly 95%, which counts as finished and stores position 0.
        Library.saveProgress(b, 57_000, 60_000)
        // An episode with an empty id is not stored, so progressOf("") stays null.
        Library.saveProgress(Episode(id = ""), 1_000, 2_000)
        relaunch()
        val pa = Library.progressOf("a")!!
        assertEquals(30_000, pa.positionMs)
        assertEquals(0.5f, pa.fraction)
        assertTrue(pa.inProgress)
        // The stored episode drops its HTML description and keeps a plain-text summary of at most
        // 300 characters.
        assertEquals("", pa.episode!!.description)
        assertTrue(pa.episode!!.summary.startsWith("word word") && pa.episode!!.summary.length <= 300)
        val pb = Library.progressOf("b")!!
        assertTrue(pb.finished)
        assertEquals(0, pb.positionMs)
        // continueListening returns only episodes still in progress, so the finished b is left
        // out.
        assertEquals(listOf("a"), Library.continueListening().map { it.id })
        assertNull(Library.progressOf(""))
        // markFinished(b, false) clears the finished flag but keeps the 60 000 ms duration.
        Library.markFinished(b, false)
        relaunch()
        assertFalse(Library.progressOf("b")!!.finished)
        assertEquals(60_000, Library.progressOf("b")!!.durationMs)
    }
}
