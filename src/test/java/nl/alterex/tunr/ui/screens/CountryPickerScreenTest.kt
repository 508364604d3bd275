/*
 * Renders CountryPickerScreen under Dutch resources on a Dutch device, using the readyData and
 * showScreen helpers. Checks the order of the suggested and all-countries sections, search that
 * folds case and accents, the no-results text, and that a tap sets Library's country and calls
 * onPicked once.
 */
package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Library
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The country picker in Dutch on a Dutch device, against the directory's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "nl-rNL-w480dp-h2000dp")
class CountryPickerScreenTest {

    @Test
    fun theDeviceCountryLeadsAndATypedNameFindsCountriesWithCaseAndAccentsFolded() {
        readyData()
        var picked = 0
        // picked counts onPicked calls, so the final assert shows exactly one.
        val (activity, ui) = showScreen { CountryPickerScreen(embedded = false, onPicked = { picked++ }, onBack = {}) }
        ui.until(30_000) { shows("Frankrijk") }
        val shown = ui.texts()
        // The slice runs from the suggested header through the first entry after the all-countries
        // header: header, flag, name and station count make the + 4.
        assertEquals(
            listOf("VOORGESTELD", "🇳🇱", "Nederland", "12 zenders", "ALLE LANDEN", "🇧🇪", "België", "5 zenders"),
            shown.subList(shown.indexOf("VOORGESTELD"), shown.indexOf("ALLE LANDEN") + 4),
        )
        // fold trims, lowercases and drops accents.
        assertEquals("curacao", fold("  Curaçao "))

        // The spaces and accent fold away, leaving "verenigd", which matches both countries; the
        // suggested section is hidden while a query is typed.
        activity.type(ui, " VÊRENIGD ")
        ui.until { shows("Verenigde Staten") && shows("Verenigd Koninkrijk") }
        assertFalse(ui.shows("VOORGESTELD") || ui.shows("Frankrijk") || ui.shows("Nederland"))
        activity.type(ui, "zzz")
        ui.until { shows("Geen resultaten") }

        // "fr" narrows the list so that Frankrijk can be clicked.
        activity.type(ui, "fr")
        ui.click("Frankrijk")
        assertEquals("FR", Library.country.value?.code)
        assertEquals(1, picked)
    }
}
