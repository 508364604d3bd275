package nl.alterex.tunr.ui

import android.content.Intent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.alterex.tunr.AppScope
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.player.RadioController

/**
 * Screenshot mode.
 *
 * Launch with the [EXTRA] intent extra set to a scene name and [prepare] gets the app
 * into that scene's state.
 * Scenes: discover | browse | podcasts | library | search | map | player (default discover, NL).
 */
object ScreenshotMode {
    enum class Scene { DISCOVER, BROWSE, MAP, SEARCH, PODCASTS, PLAYER, LIBRARY }

    const val EXTRA = "tunr_screenshot"
    const val COUNTRY_CODE = "NL"
    const val COUNTRY_NAME = "The Netherlands"
    private const val PLAYER_STATION = "Qmusic"

    /** Favorites to seed the dial with. */
    private const val FAVORITE_COUNT = 6
    private const val SEARCH_QUERY = "jazz"

    /** Non-null only in screenshot mode. */
    var scene: Scene? = null
        private set

    val isActive: Boolean get() = scene != null

    val initialSearch: String get() = if (scene == Scene.SEARCH) SEARCH_QUERY else ""

    fun readIntent(intent: Intent?) {
        val name = intent?.getStringExtra(EXTRA) ?: return
        // Any value of the extra, even an unknown or blank name, turns screenshot mode on; unknown
        // names fall back to DISCOVER.
        scene = Scene.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
            ?: Scene.DISCOVER
    }

    /**
     * Put the app in the scene's state. Favorites and, for the player scene, playback
     * are set up in the background.
     */
    fun prepare() {
        // Without a scene this is a no-op, so calling it outside screenshot mode changes nothing.
        val s = scene ?: return
        Library.applyScreenshotCountry(COUNTRY_CODE, COUNTRY_NAME)

        AppState.stage = AppState.Stage.MAIN
        AppState.tab =
            when (s) {
                Scene.BROWSE, Scene.PODCASTS -> Tab.BROWSE
                Scene.MAP -> Tab.MAP
                Scene.SEARCH -> Tab.SEARCH
                Scene.LIBRARY -> Tab.LIBRARY
                else -> Tab.DISCOVER
            }
        if (s == Scene.PODCASTS) Nav.push(Route.PodcastsHome)

        AppScope.launch {
            // Seed the favorites, preferring stations that have a logo.
            val fetched = runCatching { RadioBrowser.popular(COUNTRY_CODE, 60) }.getOrDefault(emptyList())
            val visual = fetched.filter { it.favicon.isNotBlank() }
            // Logo stations are used only if there are at least six of them; otherwise the first
            // six of all fetched stations are taken.
            val stations = (visual.takeIf { it.size >= FAVORITE_COUNT } ?: fetched).take(FAVORITE_COUNT)
            Library.setScreenshotFavorites(stations)

            if (s != Scene.PLAYER) return@launch
            val candidates = runCatching { RadioBrowser.search(PLAYER_STATION, COUNTRY_CODE) }
                .getOrDefault(emptyList())
            val dutch = candidates.firstOrNull { it.name.contains(PLAYER_STATION, ignoreCase = true) && it.streamUrl.isNotBlank() }
            // Without a matching named station with a stream, the first popular station with a
            // stream is played; if none has one, playback is skipped.
            val target = dutch ?: fetched.firstOrNull { it.streamUrl.isNotBlank() } ?: return@launch
            RadioController.play(target, if (fetched.isNotEmpty()) fetched else listOf(target))
            // Give the stream time to start before showing the player.
            delay(800)
            AppState.showPlayer = true
        }
    }
}
