/*
 * Checks that Geocoding.search turns a place name into MapPlace results from an HTTP place
 * service, with StubControl making requests to a host fail on demand. It covers query
 * normalisation, keeping found results, not keeping failed ones, and naming places in the default
 * locale. Both setup and teardown reset StubControl and the US locale, so no failure switch or
 * language leaks between tests.
 */
package nl.alterex.tunr.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Place search: Robolectric's Geocoder finds nothing, so the Nominatim stand-in (stubs/data/places.json) answers. */
@RunWith(RobolectricTestRunner::class)
class GeocodingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun clean() {
        StubControl.reset()
        Locale.setDefault(Locale.US)
    }

    @After
    fun restore() {
        StubControl.reset()
        Locale.setDefault(Locale.US)
    }

    @Test
    fun nominatimNamesPlacesInTheLanguageAndFoundOnesAreKept() = runBlocking {
        val hague = MapPlace("The Hague", "Zuid-Holland, Netherlands", 52.0799838, 4.3113461, "NL")
        // Padding and case do not matter; the query still finds The Hague.
        assertEquals(listOf(hague), Geocoding.search(context, " den haag "))
        StubControl.fail("nominatim.openstreetmap.org")
        // With the host failing, the same query in capitals still returns The Hague, so the first
        // result was kept under a normalised key.
        assertEquals(listOf(hague), Geocoding.search(context, "DEN HAAG"))
        // a failed search is empty and not kept
        assertEquals(listOf<MapPlace>(), Geocoding.search(context, "Utrecht"))
        StubControl.fail("nominatim.openstreetmap.org", on = false)
        // the state that repeats the name is left out
        assertEquals(listOf(MapPlace("Utrecht", "Netherlands", 52.0907006, 5.1215634, "NL")), Geocoding.search(context, "utrecht"))
        // Under Dutch, the result kept for English is not reused: the place comes back with Dutch
        // names.
        Locale.setDefault(Locale("nl", "NL"))
        assertEquals(listOf(hague.copy(name = "Den Haag", detail = "Zuid-Holland, Nederland")), Geocoding.search(context, "den haag"))
    }
}
