/*
 * Types into SearchScreen through the type helper and follows one sequence. A hit and a miss are
 * both recorded. The recent list is offered and can be cleared. Finally, every directory host is
 * failed through StubControl to reach the error state.
 */
package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.StubControl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Station search against the directory's stand-in: results, the recent searches, misses and failures. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class SearchScreenTest {
    /**
     * Every host the search may try. All of them are failed together so that no host can answer.
     */
    private val directory = listOf("all", "de1", "de2", "fi1").map { "$it.api.radio-browser.info" }

    /**
     * StubControl state outlives a test, so every host is switched back on afterwards.
     */
    @After
    fun directoryAnswers() = directory.forEach { StubControl.fail(it, on = false) }

    @Test
    fun aSearchThatAnswersIsKeptOfferedWhileTheFieldIsEmptyAndCleared() {
        readyData()
        Library.clearSearches()
        val (activity, ui) = showScreen { SearchScreen() }
        // The surrounding spaces are trimmed before saving; the recent list holds "amstel".
        activity.type(ui, " amstel ")
        ui.until(30_000) { shows("Amstel Jazz Radio") }
        activity.type(ui, "qqqq")
        ui.until { shows("No results") }
        // Newest first, and a search with no results is still kept.
        assertEquals(listOf("qqqq", "amstel"), Library.recentSearches.value)

        activity.type(ui, "a")
        assertTrue(ui.shows("Recent searches") && ui.shows("qqqq") && ui.shows("amstel"))
        ui.click("amstel")
        ui.until { shows("Amstel Jazz Radio") }
        activity.type(ui, "")
        ui.click("Clear")
        assertEquals(listOf<String>(), Library.recentSearches.value)
        assertFalse(ui.shows("Recent searches"))

        directory.forEach { StubControl.fail(it) }
        activity.type(ui, "rock")
        ui.until(30_000) { shows("Something went wrong") && shows("Try again") }
        // A failed search is not recorded.
        assertEquals(listOf<String>(), Library.recentSearches.value)
    }
}
