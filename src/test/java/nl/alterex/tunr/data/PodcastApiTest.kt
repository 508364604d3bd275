/*
 * Checks PodcastApi's charts, genre charts, search, lookup and feed descriptions against fixed
 * data. Fail switches are reset and PodcastApi's cache is cleared before each test. ids compares
 * podcasts as offsets from 1700000000, so 1700000108 reads as 108. lookup is also expected to fill
 * EpisodeCache, and feedDescription to keep an answer, so a host that fails later does not lose
 * it.
 */
package nl.alterex.tunr.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** Apple's charts, search and lookup and the podcasts' feeds, read from the stand-ins (stubs/data/podcasts.json). */
class PodcastApiTest {
    private fun ids(list: List<Podcast>) = list.map { it.id.toLong() - 1700000000 }
    /**
     * The 600x600 artwork URL for a path; the expected podcasts and episodes build their artwork
     * with it.
     */
    private fun art(path: String) = "https://art.tunr.test/podcast/$path/600x600bb.png"

    @Before
    fun clean() {
        StubControl.reset()
        PodcastApi.clearCache()
    }

    @After
    fun resetStubs() {
        StubControl.reset()
    }

    @Test
    fun aCountryWithoutAChartGetsTheUsChart() = runBlocking {
        // The code is trimmed and case-folded before use; NL has no chart, so the 11 entries of
        // the US chart come back.
        val nl = PodcastApi.topPodcasts(" NL ")
        assertEquals(listOf(108L, 111, 107, 104, 106, 103, 109, 105, 113, 101, 114), ids(nl))
        // the chart names the genre, then "Podcasts"
        assertEquals(Podcast("1700000108", "Curious Cosmos", "Dr. Amara Quist", art("curious-cosmos"), genre = "Science"), nl[0])
        // DE has a chart of its own, with 15 entries.
        val de = PodcastApi.topPodcasts("de")
        assertEquals(15, de.size)
        assertEquals(listOf(107L, 102, 112), ids(de).take(3))
    }

    @Test
    fun genreChartsOfOneEntryNoneAndManyAndTheirFallback() = runBlocking {
        // one entry comes as a bare object; its third image is the artwork
        assertEquals(
            listOf(Podcast("1700000114", "Stand-Up Sundays", "Giggle Loft", art("stand-up-sundays"), genre = "Comedy")),
            PodcastApi.topByGenre("nl", 1303),
        )
        assertEquals(listOf(112L), ids(PodcastApi.topByGenre("nl", 1488)))
        assertEquals(listOf(111L, 115), ids(PodcastApi.topByGenre("us", 1318)))
        // A genre chart with no entries comes back as an empty list, not an error.
        assertEquals(listOf<Podcast>(), PodcastApi.topByGenre("us", 1301))
    }

    @Test
    fun searchMatchesNameOrArtistInTheCountry() = runBlocking {
        // The query is trimmed and matched against name or artist regardless of case, so " giggle
        // " in US finds 102 and 114, while NL only has 114.
        assertEquals(listOf(102L, 114), ids(PodcastApi.search(" giggle ", "US")))
        assertEquals(listOf(114L), ids(PodcastApi.search("giggle", "nl")))
        // " g " would match Giggle Loft, yet nothing comes back, so a query this short is answered
        // with an empty list.
        assertEquals(listOf<Podcast>(), PodcastApi.search(" g ", "us"))
    }

    @Test
    fun lookupMapsThePodcastAndItsEpisodesNewestFirstIntoTheEpisodeCache() = runBlocking {
        val (podcast, episodes) = PodcastApi.lookup("1700000103", "NL")!!
        val feed = "https://feeds.tunr.test/stronger-every-day.xml"
        assertEquals(
            Podcast("1700000103", "Stronger Every Day", "Coach Rina Patel", art("stronger-every-day"), feed, "Health & Fitness", 7, "2025-05-30T03:00:00Z"),
            podcast,
        )
        // Episodes come newest first, from 1700000103007 down to 1700000103001.
        assertEquals((7 downTo 1).map { "170000010300$it" }, episodes.map { it.id })
        val newest = Episode(
            id = "1700000103007", podcastId = "1700000103", podcastName = "Stronger Every Day",
            podcastArtwork = art("stronger-every-day"), title = "7. Habits that stick",
            description = "<p>In this episode of Stronger Every Day: habits that stick.</p><p>Hosted by Coach Rina Patel.</p>",
            shortDescription = "Stronger Every Day: Habits that stick.", releaseDate = "2025-05-30T03:00:00Z",
            durationMs = 151_000, url = "https://media.tunr.test/stronger-every-day/ep7.mp3",
            artwork = art("stronger-every-day/ep7"), fileExtension = "mp3",
        )
        assertEquals(newest, episodes[0])
        // lookup stores each mapped episode in EpisodeCache under its id.
        assertEquals(newest, EpisodeCache.get("1700000103007"))
        // US-only: not found in NL, nothing cached
        assertNull(PodcastApi.lookup("1700000110", "nl"))
        assertNull(EpisodeCache.get("1700000110001"))
    }

    @Test
    fun feedDescriptionIsReadOnceAndNullWhenTheFeedCannotBeRead() = runBlocking {
        val feed = "https://feeds.tunr.test/byte-sized.xml"
        val about = "The week's technology news for people who do not live on the internet."
        assertEquals(about, PodcastApi.feedDescription(feed))
        StubControl.fail("feeds.tunr.test")
        // With the host failing and spaces around the URL, the earlier answer is still returned,
        // so it was kept under the trimmed URL.
        assertEquals(about, PodcastApi.feedDescription(" $feed "))
        // A feed never read before, with its host failing, gives null rather than an exception.
        assertNull(PodcastApi.feedDescription("https://feeds.tunr.test/curious-cosmos.xml"))
    }
}
