/*
 * Drives PlaybackService's media library through a MediaBrowser from PlayerRule.car, the way
 * Android Auto does. Tests browse the tree down from ROOT, then pick items and check the queue the
 * service builds and what RadioController reports to the app. The country is set to NL before each
 * test, so POPULAR and the genre nodes draw on Dutch stations. popular recomputes the expected
 * order from PlayerRule's station list: working NL stations, most clicks first.
 */
package nl.alterex.tunr.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import kotlinx.coroutines.runBlocking
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Country
import nl.alterex.tunr.data.GENRE_TAGS
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.PodcastApi
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.player.PlaybackService.Companion.FAVORITES
import nl.alterex.tunr.player.PlaybackService.Companion.GENRES
import nl.alterex.tunr.player.PlaybackService.Companion.GENRE_PREFIX
import nl.alterex.tunr.player.PlaybackService.Companion.PODCASTS
import nl.alterex.tunr.player.PlaybackService.Companion.PODCAST_PREFIX
import nl.alterex.tunr.player.PlaybackService.Companion.POPULAR
import nl.alterex.tunr.player.PlaybackService.Companion.RECENTS
import nl.alterex.tunr.player.PlaybackService.Companion.ROOT
import nl.alterex.tunr.player.PlayerRule.Companion.await
import nl.alterex.tunr.player.PlayerRule.Companion.station
import nl.alterex.tunr.player.PlayerRule.Companion.stations
import nl.alterex.tunr.player.PlayerRule.Companion.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PlaybackService's media library as Android Auto browses it, and what the car picks there. */
@RunWith(RobolectricTestRunner::class)
class CarBrowserTest {
    @get:Rule val player = PlayerRule()
    private val podcast = "1700000105"
    /** The directory's Dutch stations that work, most clicked first. */
    private val popular = stations.filter { it.countryCode == "NL" && it.lastCheckOk == 1 }.sortedByDescending { it.clickCount }

    /**
     * Reads up to 100 children and compares them by media id only.
     */
    private fun MediaBrowser.children(id: String) = getChildren(id, 0, 100, null).await().value!!.map { it.mediaId }
    private fun MediaBrowser.queue() = (0 until mediaItemCount).map { getMediaItemAt(it).mediaId }
    /**
     * The car sets a single item; any longer queue checked afterwards is built by the service from
     * that one pick.
     */
    private fun MediaBrowser.pick(item: MediaItem, positionMs: Long = 0) {
        setMediaItem(item, positionMs)
        prepare()
        play()
        waitUntil("playing") { isPlaying }
    }

    @Before
    fun country() = Library.setCountry(Country("NL", "Netherlands", 13))

    @Test
    fun theCarBrowsesFavouritesRecentsPopularGenresAndFollowedPodcasts() {
        Library.toggleFavorite(station(2))
        Library.addRecent(station(3))
        Library.toggleFollow(runBlocking { PodcastApi.lookup(podcast, "nl")!!.first })
        val car = player.car()
        assertEquals(ROOT, car.getLibraryRoot(null).await().value!!.mediaId)
        // Asking for the library root sets android_auto_used in the tunr_stats preferences.
        assertTrue(player.context.getSharedPreferences("tunr_stats", Context.MODE_PRIVATE).getBoolean("android_auto_used", false))
        assertEquals(listOf(FAVORITES, RECENTS, POPULAR, GENRES, PODCASTS), car.children(ROOT))
        val title = car.getChildren(ROOT, 0, 10, null).await().value!![2].mediaMetadata.title
        // The third root child is titled with the popular_in string and the localized name of the
        // country.
        assertEquals(player.context.getString(R.string.popular_in, localizedCountryName("NL")), title)
        assertEquals(listOf(station(2).uuid), car.children(FAVORITES))
        assertEquals(listOf(station(3).uuid), car.children(RECENTS))
        assertEquals(popular.map { it.uuid }, car.children(POPULAR))
        assertEquals(GENRE_TAGS.map { GENRE_PREFIX + it }, car.children(GENRES))
        // A genre node lists the popular stations carrying that tag, in the same order.
        assertEquals(popular.filter { "news" in it.tagList }.map { it.uuid }, car.children(GENRE_PREFIX + "news"))
        assertEquals(listOf(PODCAST_PREFIX + podcast), car.children(PODCASTS))
        assertEquals(PlayerRule.episodes(podcast).map { EPISODE_PREFIX + it.id }, car.children(PODCAST_PREFIX + podcast))
    }

    @Test
    fun aStationPickedInTheCarPlaysWithinItsListAndTheAppFollows() {
        player.connect()
        val car = player.car()
        val list = car.children(POPULAR)
        // Picking the third popular station queues the whole POPULAR list at index 2, and
        // RadioController follows with the same station and queue.
        car.pick(MediaItem.Builder().setMediaId(list[2]).build())
        assertEquals(list, car.queue())
        assertEquals(2, car.currentMediaItemIndex)
        waitUntil("the app's station") { RadioController.station.value?.uuid == list[2] }
        assertEquals(list, RadioController.queue.value.map { it.uuid })
    }

    @Test
    fun anEpisodePickedInTheCarPlaysWithinItsPodcastFromItsStartAndTheAppFollows() {
        player.connect()
        val car = player.car()
        val list = car.children(PODCAST_PREFIX + podcast)
        // The 30 000 ms asked for is not kept: the episode plays from its start, so its position
        // stays under 30 000.
        car.pick(MediaItem.Builder().setMediaId(list[1]).build(), 30_000)
        assertEquals(list, car.queue())
        assertEquals(1, car.currentMediaItemIndex)
        assertTrue(car.currentPosition < 30_000)
        waitUntil("the app's episode") { RadioController.episode.value?.id == episodeIdOf(list[1]) }
        // The app's episode queue matches the podcast's episode list once the media id prefix is
        // added back.
        assertEquals(list, RadioController.episodeQueue.value.map { EPISODE_PREFIX + it.id })
    }

    @Test
    fun aStationAskedForByUuidAloneIsLookedUpInTheDirectory() {
        val car = player.car()
        // A media item carrying only a uuid is looked up in the directory, giving a one-item queue
        // and the station's display name.
        car.pick(MediaItem.Builder().setMediaId(station(36).uuid).build())
        assertEquals(listOf(station(36).uuid), car.queue())
        assertEquals(station(36).displayName, car.mediaMetadata.station)
    }
}
