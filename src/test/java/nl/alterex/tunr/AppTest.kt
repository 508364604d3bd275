/*
 * Drives MainActivity end to end under Robolectric through the Ui helper, with one user journey
 * per test: the first launch, the tabs, a station's page, the players, language settings, Back,
 * and the TV layout. Each test starts through launch(), which can store a country in Library
 * beforehand, stills endless animations, builds the activity from a launcher intent and waits for
 * the tabs. Checks read the app's shared state directly from the AppState, RadioController and
 * Library singletons, alongside the texts that Ui finds on screen. The PlayerRule supplies the
 * context for the intent and the controller that the pause check reads.
 */
package nl.alterex.tunr

import android.content.Intent
import android.view.KeyEvent
import java.util.Locale
import androidx.compose.ui.semantics.SemanticsActions
import nl.alterex.tunr.data.Country
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.player.PlayerRule
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.AppState
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.Tab
import nl.alterex.tunr.ui.screens.mapView
import nl.alterex.tunr.ui.screens.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The app's jobs as a user goes through them, from MainActivity's launch against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-port")
class AppTest {
    /**
     * Its context builds the launch intent, and its controller is what the player test checks
     * after Pause.
     */
    @get:Rule val player = PlayerRule()
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Reads app.get() on every use, so after a language change recreates the activity this returns
     * the new instance rather than the one first launched.
     */
    private val activity get() = app.get()

    /**
     * Runs after every test, so one that switches the app to Dutch cannot leave the next one
     * matching English texts against another locale.
     */
    @After
    fun systemLanguage() = Locale.setDefault(Locale.US)

    /** Launches the app as a launcher does, in [country] when one was chosen before, and waits for the tabs. */
    private fun launch(country: Country? = Country("NL", "The Netherlands", 13)): Ui {
        // Storing the country before the activity is built makes it start past the country choice;
        // with null nothing is stored here.
        country?.let(Library::setCountry)
        // Must run before the activity is built, because the recomposer factory it sets is only
        // picked up when the window's content is created.
        Ui.stillEndlessAnimations()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(player.context, MainActivity::class.java)
        app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Without a country the splash and country choice come first, so the wait for the Library
        // tab is skipped.
        return Ui(activity).apply { if (country != null) until(what = "the tabs") { shows("Library") } }
    }

    /** Searches the directory for [name] and opens its station's page through its menu. */
    private fun Ui.openStation(name: String) {
        click("Search")
        activity.type(this, name)
        // The region text only appears once the search result has loaded, which makes it a sign
        // that the station can be long-pressed.
        until(what = name) { shows("Zuid-Holland, Netherlands") }
        // A long press opens the station's menu rather than playing it.
        click(name, SemanticsActions.OnLongClick)
        click("Station info")
        until(what = "the station's page") { shows("Similar stations") }
    }

    @Test
    fun theFirstLaunchShowsTheSplashThenTheCountryChoiceThenTheHomeTab() {
        val ui = launch(country = null)
        // Directly after setup the splash shows the app name and nothing else.
        assertEquals(listOf("Tunr"), ui.texts())
        ui.until(what = "the country choice") { shows("Choose your country") }
        // Typing "nether" filters the country list, so the Netherlands entry can be clicked.
        activity.type(ui, "nether")
        ui.click("Netherlands")
        ui.until(what = "the home tab") { shows("Popular in Netherlands") && shows("Hofstad Hits") }
        // The choice is kept in Library, not just on screen.
        assertEquals("NL", Library.country.value?.code)
    }

    @Test
    fun eachTabShowsItsScreen() {
        val ui = launch()
        ui.until(what = "the home tab") { shows("Popular in Netherlands") && shows("Maasstad Beats") }
        ui.click("Browse")
        ui.click("Music")
        ui.click("Jazz")
        ui.until(what = "the jazz stations") { shows("Amstel Jazz Radio") }
        // A tag outside the known genres, as a station's tag chip opens it, titles its grid.
        Nav.grid(GridSource.Tag("80s", "NL"))
        ui.until(what = "the tag's grid") { shows("80s") }
        // A tap on its empty space stays there, off the tabs under it.
        ui.tap("Library")
        assertEquals(Tab.BROWSE, AppState.tab)
        // Each Back closes one route opened after the Browse tab.
        ui.click("Back")
        ui.click("Back")
        ui.click("Back")

        ui.click("Library")
        ui.until(what = "the library") { shows("Favorites") && shows("No favorites yet") }

        // Search finds the station; its page shows it on the map, among the markers, with its card.
        ui.openStation("Hofstad Hits")
        ui.click("Show on map")
        assertEquals(Tab.MAP, AppState.tab)
        // Looks up the map view again on each call because its markers are added while the map
        // loads.
        fun markers() = mapView(activity.window.decorView)!!.overlays.filterIsInstance<Marker>()
        // More than one marker means the others loaded beside the station's own; the map gets 30
        // seconds.
        ui.until(30_000, "the markers and the card") { markers().size > 1 && shows("Info") }
        assertTrue(ui.shows("Hofstad Hits"))
    }

    @Test
    fun aStationsPageKeepsItAsAFavouriteAndSharesIt() {
        val ui = launch()
        ui.openStation("Hofstad Hits")
        ui.click("Add to favorites")
        // The favourite is kept in Library's state, not only on the page.
        assertEquals(listOf("Hofstad Hits"), Library.favorites.value.map { it.name })
        assertTrue(ui.shows("Remove from favorites"))
        ui.click("Share")
        // Share starts a chooser, and the intent being shared is carried inside it as
        // EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Listen to Hofstad Hits on Tunr: https://"))
    }

    @Test
    fun aPlayingStationShowsInTheMiniPlayerAndTheFullPlayerWithItsSleepTimer() {
        val ui = launch()
        ui.openStation("Hofstad Hits")
        ui.click("Play")
        // Waits longer because the stream must start playing and send a title before the mini
        // player has anything to show.
        ui.until(20_000, "the title on air") { RadioController.isPlaying.value && RadioController.nowPlaying.value != null }
        ui.click("Back")
        // The title comes from the playing stream, so it is read from the controller rather than
        // written here.
        val title = RadioController.nowPlaying.value!!.line
        ui.until(what = "the mini player") { shows(title) }
        ui.click(title)
        ui.until(what = "the full player") { shows("Now playing") && shows("Sleep timer") }
        ui.click("Sleep timer")
        ui.click("15 min")
        // "14:5" matches any time from 14:50 to 14:59, that is, a 15-minute timer a few seconds
        // after it started.
        ui.until(what = "the time left") { shows("14:5") }
        assertTrue(RadioController.sleepUntil.value != null)
        ui.click("Pause")
        // The pause has to reach the player's controller, not just change the button.
        assertFalse(player.controller!!.playWhenReady)
        ui.click("Close")
        // Both the flag and the screen must be clear for this to pass.
        assertFalse(AppState.showPlayer || ui.shows("Now playing"))
    }

    @Test
    fun aPodcastsEpisodePlaysWithSkipAndSpeed() {
        val ui = launch()
        ui.click("Browse")
        ui.click("Podcasts")
        ui.until(what = "the podcasts") { shows("Top podcasts in Netherlands") && shows("Curious Cosmos") }
        ui.click("Curious Cosmos")
        ui.until(what = "its episodes") { shows("5. What is dark matter") }
        ui.click("5. What is dark matter")
        ui.until(what = "the episode") { shows("About this episode") }
        ui.click("Play")
        // A position above zero shows that the episode is actually advancing, not just marked as
        // playing.
        ui.until(20_000, "the episode playing") { RadioController.isPlaying.value && RadioController.position.value > 0 }
        ui.click("What is dark matter")
        ui.until(what = "the full player") { shows("Now playing") && shows("Forward 30 seconds") }
        ui.click("Forward 30 seconds")
        // Position is in milliseconds, so anything past 30 000 means the 30-second skip landed.
        ui.until(what = "the skip") { RadioController.position.value > 30_000 }
        // The chip that shows the current speed opens the choice of speeds.
        ui.click("1×")
        ui.click("1.5×")
        assertEquals(1.5f, RadioController.speed.value)
        assertTrue(ui.shows("1.5×"))
    }

    @Test
    fun settingsChangeTheLanguageAndBackToTheSystemsLanguage() {
        val ui = launch()
        ui.click("Library")
        ui.click("Settings")
        ui.click("Language")
        // The activity is kept from before the change, so the next check can show that choosing a
        // language recreates it.
        val before = activity
        ui.click("Nederlands")
        assertNotSame(before, activity)
        // A new Ui for the recreated activity, whose texts are now Dutch.
        val dutch = Ui(activity)
        dutch.until(what = "Dutch") { shows("Instellingen") && shows("Bibliotheek") }
        dutch.click("Taal")
        dutch.click("Systeemtaal")
        // Going back to the system language recreates the activity again, so it is read through
        // yet another Ui.
        Ui(activity).until(what = "English") { shows("Settings") && shows("Library") }
    }

    @Test
    fun backClosesTheOpenRouteThenLeavesTheApp() {
        val ui = launch()
        ui.openStation("Hofstad Hits")
        activity.onBackPressedDispatcher.onBackPressed()
        // Gives the route's exit time to finish before the page is checked as gone.
        ui.settle(200)
        assertFalse(ui.shows("Similar stations"))
        assertFalse(activity.isFinishing)
        // With no route left open, Back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun theTvLayoutHasARailWithSettings() {
        val ui = launch()
        assertTrue(Device.isTV())
        // A D-pad key leaves touch mode, as on a TV; its focus on a rail item then opens that item's
        // tab, and the focused rail shows the labels beside the icons.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        ui.settle(200)
        // On a TV, focusing a rail item is enough to open its tab, without any click.
        ui.click("Settings", SemanticsActions.RequestFocus)
        assertEquals(Tab.SETTINGS, AppState.tab)
        // Once the focused rail shows its labels, "Library" appears twice among the texts.
        assertEquals(2, ui.texts().count { it == "Library" })
        ui.until(what = "the settings") { shows("Language") }
    }
}
