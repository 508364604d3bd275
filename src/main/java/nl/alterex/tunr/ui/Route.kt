/*
 * Lists the app's screens as route values: data classes carry the item a screen shows, and data
 * objects stand for screens that need no arguments.
 */
package nl.alterex.tunr.ui

import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Podcast
import nl.alterex.tunr.data.Station

/** A typed, app-level destination for the in-app backstack (see [Nav]). */
sealed class Route {
    data class Grid(val source: GridSource) : Route()
    data class StationDetail(val station: Station) : Route()
    data object Music : Route()
    data object NewsTalk : Route()
    data object Languages : Route()
    data object Regions : Route()
    data object CountryPicker : Route()
    data object Settings : Route()

    // Podcasts.
    data object PodcastsHome : Route()
    data class PodcastGenre(val genreId: Int) : Route()
    data class PodcastDetail(val podcast: Podcast) : Route()
    /**
     * Without an explicit queue, the queue holds only this episode, so EpisodeDetail(e) gets queue
     * [e].
     */
    data class EpisodeDetail(val episode: Episode, val queue: List<Episode> = listOf(episode)) : Route()
}
