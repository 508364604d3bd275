/*
 * Checks the Map tab's helpers against the station list from PlayerRule: clustering in a laid-out
 * MapView, nearest stations and distance, country matching, load keys, and the remembered place in
 * a composed MapScreen. The last test initialises Device, Library, RadioBrowser and IconMap on an
 * activity before showing the screen, and sets MapMemory's fields directly to simulate an earlier
 * visit.
 */
package nl.alterex.tunr.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import nl.alterex.tunr.Device
import nl.alterex.tunr.Ui
import nl.alterex.tunr.data.Country
import nl.alterex.tunr.data.IconMap
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.MapPlace
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.player.PlayerRule.Companion.station
import nl.alterex.tunr.player.PlayerRule.Companion.stations
import nl.alterex.tunr.ui.TunrTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Map tab's rules: clustering, nearest stations and distance, country matching, load keys and the remembered view. */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    /**
     * Stations 1 and 2 are used as a pair that lies close together.
     */
    private val amsterdam = station(1)
    private val amstelJazz = station(2)

    /**
     * Laying the MapView out at 1000 × 1000 px gives its projection a size, so zoom and centre
     * define a real view.
     */
    private fun mapAt(zoom: Double, lat: Double, lon: Double) = MapView(ApplicationProvider.getApplicationContext()).apply {
        layout(0, 0, 1000, 1000)
        controller.setZoom(zoom)
        controller.setCenter(GeoPoint(lat, lon))
    }

    @Test
    fun stationsInViewThatCrowdShareAClusterUntilZoomedIn() {
        val nl = stations.filter { it.countryCode == "NL" && it.hasGeo }
        val country = cluster(nl + station(31), mapAt(7.0, 52.1, 5.2), 1f)
        // New York lies outside the view; every NL station sits in exactly one cluster.
        assertEquals(nl.map { it.name }.sorted(), country.flatMap { it.stations }.map { it.name }.sorted())
        // At zoom 7 Amsterdam and Amstel Jazz share one cluster.
        val both = country.single { amsterdam in it.stations }
        assertTrue(amstelJazz in both.stations)
        // A cluster's latitude is the mean of its stations' latitudes.
        assertEquals(both.stations.map { it.geoLat!! }.average(), both.lat, 1e-9)
        assertTrue(country.size > 3)
        // From zoom 14.5 each station in view stands alone.
        val street = cluster(nl, mapAt(15.0, 52.366, 4.899), 1f)
        // In street view the two stations come out as separate clusters, Amsterdam first.
        assertEquals(listOf(listOf(amsterdam), listOf(amstelJazz)), street.map { it.stations })
        // No stations give no clusters.
        assertEquals(emptyList<Cluster>(), cluster(emptyList(), mapAt(7.0, 52.1, 5.2), 1f))
    }

    @Test
    fun nearestRanksByDistanceWithoutTheStationItselfOrStationsWithoutAPosition() {
        val nl = stations.filter { it.countryCode == "NL" }
        // nearest leaves out the station itself and ranks by distance, up to the given count.
        assertEquals(listOf(amstelJazz, station(3), station(4)), nearest(amsterdam, nl, 3))
        // Station 10 has no position, so nothing can be measured from it.
        assertEquals(emptyList<Any>(), nearest(station(10), nl, 3))
        // With a limit of 50, all positioned NL stations except Amsterdam are returned; station 10
        // adds nothing.
        assertEquals(nl.count { it.hasGeo } - 1, nearest(amsterdam, nl + station(10), 50).size)
        assertEquals(listOf(station(8)), nearestTo(52.09, 5.12, nl, 1))
        // Amsterdam to Utrecht is about 35 km, within 0.1 km.
        assertEquals(35.0, distanceKm(52.3728, 4.8936, 52.0907, 5.1214), 0.1)
        assertEquals(0.0, distanceKm(52.0, 5.0, 52.0, 5.0), 0.0)
    }

    @Test
    fun countriesMatchByCodeThenNamePrefixThenWordThenContainedText() {
        val de = Country("DE", "Germany", 7)
        val dk = Country("DK", "Denmark", 3)
        val cv = Country("CV", "Cabo Verde", 2)
        val cw = Country("CW", "Curaçao", 1)
        val malaysia = Country("MY", "Malaysia", 9)
        val mali = Country("ML", "Mali", 5)
        val malta = Country("MT", "Malta", 1)
        val guatemala = Country("GT", "Guatemala", 40)
        val all = listOf(de, dk, cv, cw, malaysia, mali, malta, guatemala)
        assertEquals("curacao", normalize("  Curaçao "))
        // A code match comes first (DE), then a name prefix (Denmark).
        assertEquals(listOf(de, dk), matchCountries(all, "DE"))
        // "verde" matches as a whole word of "Cabo Verde".
        assertEquals(listOf(cv), matchCountries(all, "verde"))
        // Accents are folded, so "curacao" finds "Curaçao".
        assertEquals(listOf(cw), matchCountries(all, "curacao"))
        // Two letters match prefixes only; from three letters contained text matches too, after the prefixes.
        assertEquals(emptyList<Country>(), matchCountries(all, "ny"))
        // Prefix matches come first in input order, then the contained match, Guatemala.
        assertEquals(listOf(malaysia, mali, malta, guatemala), matchCountries(all, "mal"))
        // Six countries match "mal" here, but the result is capped at 5.
        assertEquals(5, matchCountries(all + Country("MW", "Malawi", 2) + Country("MV", "Maldives", 3), "mal").size)
    }

    @Test
    fun eachLoadSourceHasItsOwnKey() {
        val utrecht = MapPlace("Utrecht", "Netherlands", 52.09, 5.12, "NL")
        // With the first flag set the key is "world" whatever the place; otherwise a place gives
        // "near:lat,lon" and no place gives "cc:" plus the country.
        assertEquals("world", sourceKey(true, utrecht, "NL"))
        assertEquals("near:52.09,5.12", sourceKey(false, utrecht, "NL"))
        assertEquals("cc:NL", sourceKey(false, null, "NL"))
    }

    @Test
    fun theRememberedPlaceReturnsOnlyForTheSameCountry() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Device.init(activity); Library.init(activity); RadioBrowser.init(activity); IconMap.init(activity)
        Library.setCountry(Country("NL", "The Netherlands", 13))
        val ui = Ui(activity)
        fun markers() = mapView(activity.window.decorView)!!.overlays.filterIsInstance<Marker>()
        // The memory says the map was last left on Berlin while Germany was chosen, but Library's
        // country is now NL.
        MapMemory.forCountry = "DE"
        MapMemory.override = "DE"
        MapMemory.place = MapPlace("Berlin", "Germany", 52.52, 13.405, "DE")
        activity.setContent { TunrTheme { MapScreen() } }
        // The own country's stations, not those around Berlin.
        ui.until { markers().isNotEmpty() && markers().all { it.position.longitude < 7.5 } }
        assertTrue(ui.shows("🇳🇱 Netherlands"))
        assertFalse(ui.shows("Berlin"))

        // Replacing the content disposes MapScreen, which writes the current country into
        // MapMemory.
        activity.setContent { TunrTheme { } }
        ui.settle(100)
        assertEquals("NL", MapMemory.forCountry)
        // A place within the current country should come back on the next show.
        MapMemory.place = MapPlace("Utrecht", "Netherlands", 52.0907, 5.1215, "NL")
        activity.setContent { TunrTheme { MapScreen() } }
        // The place comes back, with the station nearest to it chosen.
        ui.until { ui.shows("Utrecht") && ui.shows("Domtoren Radio") }
        assertFalse(ui.shows("🇳🇱 Netherlands"))

        // Picked on the map after a swipe through the cards, a station's own card comes first.
        repeat(2) { ui.click("", SemanticsActions.PageRight) }
        val other = markers().first { it.title != null && it.title != "Domtoren Radio" }
        // Marker's click listener is a private field, so it is read by reflection and called as a
        // tap would call it.
        val onClick = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
        (onClick.get(other) as Marker.OnMarkerClickListener).onMarkerClick(other, mapView(activity.window.decorView)!!)
        // The picked station's card has to come first, so its name shows.
        ui.until(what = other.title) { ui.shows(other.title) }
    }
}
