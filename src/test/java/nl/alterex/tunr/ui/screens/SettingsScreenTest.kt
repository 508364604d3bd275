/*
 * Starts the real MainActivity with PlayerRule active, then replaces its content with a single
 * screen through show. Each call to show rebuilds ui and waits for a marker text. Nav is a global
 * stack, so it is emptied before each test, and Library holds the settings and lists the taps
 * change.
 */
package nl.alterex.tunr.ui.screens

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import nl.alterex.tunr.MainActivity
import nl.alterex.tunr.Ui
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Settings
import nl.alterex.tunr.player.PlayerRule
import nl.alterex.tunr.player.PlayerRule.Companion.station
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.Route
import nl.alterex.tunr.ui.TunrTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each settings row changes its own setting; clearing asks first. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SettingsScreenTest {
    /**
     * Built once per test instance; setup in start creates and resumes the activity after the rule
     * has run.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var ui: Ui

    // MainActivity connects to the player as it starts.
    @get:Rule val player = PlayerRule()

    @Before
    fun start() {
        // Emptied first, so Nav.stack.last() later is the route this test pushed.
        Nav.clear()
        controller.setup()
        show("Settings") { SettingsScreen(null) }
    }

    /** Shows [screen] in the activity, once it shows [text]. */
    private fun show(text: String, screen: @Composable () -> Unit) {
        // Replaces MainActivity's own UI with only the screen under test.
        controller.get().setContent { TunrTheme(screen) }
        // Reassigned on each call, so later clicks reach the new content.
        ui = Ui(controller.get()).apply { until { shows(text) } }
    }

    @Test
    fun eachRowChangesItsOwnSetting() {
        // A single assertion on the whole Settings value catches a row that changes a setting
        // other than its own.
        ui.click("Play intro tune")
        ui.click("Play last station")
        ui.click("Share anonymous")
        ui.click("Default sleep timer")
        // Picks an option from the choices the sleep-timer row opened.
        ui.click("30 min")
        assertEquals(Settings(introMusic = false, autoplayLast = true, shareStats = false, defaultSleepMinutes = 30), Library.settings.value)
        assertTrue(ui.shows("30 min"))
        ui.click("Country")
        // The Country row navigates rather than changing a value.
        assertEquals(Route.CountryPicker, Nav.stack.last().route)
    }

    @Test
    fun clearingAsksFirstAndCancelKeepsTheList() {
        // The count of 2 below relies on these lists starting empty.
        listOf(1, 2).forEach { Library.toggleFavorite(station(it)) }
        listOf(3, 4).forEach { Library.addRecent(station(it)) }
        ui.click("Clear favorites")
        assertTrue(ui.shows("Remove all your favorite stations?"))
        ui.click("Cancel")
        assertEquals(2, Library.favorites.value.size)
        ui.click("Clear favorites")
        // The confirm button in the dialog, not the row.
        ui.click("Clear")
        assertEquals(0, Library.favorites.value.size)
        ui.click("Clear recently played")
        ui.click("Clear")
        assertEquals(0, Library.recents.value.size)

        // The Library's recent list asks the same way.
        Library.addRecent(station(5))
        show("Library") { LibraryScreen() }
        ui.click("Recent")
        // Opens the confirmation; the second "Clear" below confirms it.
        ui.click("Clear")
        assertTrue(ui.shows("Clear your list of recently played stations?"))
        ui.click("Clear")
        assertTrue(Library.recents.value.isEmpty() && ui.shows("Nothing played yet"))
    }
}
