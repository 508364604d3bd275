/*
 * Checks RadioBrowser's station, place, country and language queries and its cache. Answers are
 * kept in memory and written as files in the cache directory's radiobrowser folder, and each
 * file's modification time counts as its age. relaunch clears the memory and puts the files back
 * backdated, and fetched tells a network answer from a cached one by the file's time. Tests run
 * under Locale.US with all fail switches reset; the last two switch mirrors off to check stale
 * copies and failover.
 */
package nl.alterex.tunr.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The directory queries the app makes, against the stand-in's stations (stubs/data/stations.json). */
@RunWith(RobolectricTestRunner::class)
class RadioBrowserTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The three mirror hosts that the failure tests switch on and off.
     */
    private val mirrors = listOf("de1", "de2", "fi1").map { "$it.api.radio-browser.info" }

    private fun uuid(n: Int) = "9c1e0000-7a11-4d00-8000-%012d".format(n)
    /**
     * Stations are compared by the last two digits of their uuid, so uuid(7) reads as 7.
     */
    private fun ids(list: List<Station>) = list.map { it.uuid.takeLast(2).toInt() }

    private val dir get() = File(context.cacheDir, "radiobrowser")

    /** Sets the disk copies [age] ms old. */
    private fun age(age: Long) = dir.listFiles()!!.forEach { it.setLastModified(System.currentTimeMillis() - age) }

    /** A new launch: nothing in memory, the disk copies [age] ms old. */
    private fun relaunch(age: Long) {
        // The file bodies are read before clearCache and written back after it, so whatever
        // clearCache does to the folder, the files are there as a previous launch would have left
        // them.
        val saved = dir.listFiles()!!.associateWith { it.readText() }
        RadioBrowser.clearCache()
        saved.forEach { (f, body) -> f.writeText(body) }
        // Writing the files resets their times, so they are backdated only afterwards.
        age(age)
    }

    /** Whether the last call fetched its answer (and wrote it to disk) rather than read it from the cache. */
    private fun fetched() = dir.listFiles()!!.single().lastModified() > System.currentTimeMillis() - 60_000

    @Before
    fun clean() {
        StubControl.reset()
        Locale.setDefault(Locale.US)
        RadioBrowser.init(context)
        RadioBrowser.clearCache()
    }

    @After
    fun resetStubs() {
        StubControl.reset()
    }

    @Test
    fun stationListsFilterOrderAndLimit() = runBlocking {
        // limit cuts the list after ordering, keeping the five most popular working stations.
        assertEquals(listOf(1, 6, 5, 4, 8), ids(RadioBrowser.popular("NL", limit = 5)))
        // …11 fails its check: hidden
        assertEquals((1..13).toList() - 11, ids(RadioBrowser.popular("NL")).sorted())
        assertEquals(listOf(5, 4, 1), ids(RadioBrowser.trending("NL", limit = 3)))
        assertEquals(listOf(4, 8), ids(RadioBrowser.byTag("news", "NL")))
        // The query is trimmed; a null country searches all countries, while "US" narrows the same
        // search to 33.
        assertEquals(listOf(33, 27, 6), ids(RadioBrowser.search("  hits ", null)))
        assertEquals(listOf(33), ids(RadioBrowser.search("hits", "US")))
        assertEquals(listOf(6, 5, 7), ids(RadioBrowser.byState("NL", "Zuid-Holland")))
        assertEquals(listOf(38, 39, 41, 40, 21, 24, 25), ids(RadioBrowser.byLanguage("french")))
        val top = RadioBrowser.top100()
        assertEquals(listOf(33, 27, 32), ids(top).take(3))
        assertEquals(39, top.size)
    }

    @Test
    fun placesUuidsAndTheRandomPick() = runBlocking {
        // …10 has no position, …11 is broken
        assertEquals((1..13).toList() - 10 - 11, ids(RadioBrowser.geoStations("NL")).sorted())
        val world = RadioBrowser.geoStations(null)
        assertEquals(37, world.size)
        assertTrue(world.all { it.hasGeo && it.lastCheckOk == 1 })
        // Amsterdam: Haarlem's …03 lies 17 km away
        assertEquals(listOf(1, 2), ids(RadioBrowser.nearStations(52.37, 4.89, 10_000)))
        // 61 uuids go out in two requests; unknown ones drop out, repeats once, broken ones stay
        val wanted = (50..69).map(::uuid) + (1..41).map(::uuid) + uuid(7)
        // Stations come back in the order asked for, each once, with the 20 unknown uuids dropped.
        assertEquals((1..41).toList(), ids(RadioBrowser.byUuids(wanted)))
        val random = RadioBrowser.randomStation()!!
        assertTrue(random.hasGeo && random.lastCheckOk == 1)
    }

    @Test
    fun countriesStatesLanguagesAndTopGenres() = runBlocking {
        val countries = RadioBrowser.countries()
        assertEquals(listOf("BE", "FR", "DE", "NL", "GB", "US"), countries.map { it.code })
        assertEquals(12, countries.first { it.code == "NL" }.stationCount)
        // by the country's name, as the regions screen asks
        assertEquals(
            listOf("Noord-Holland" to 4, "Zuid-Holland" to 3, "Gelderland" to 2, "Utrecht" to 2, "Noord-Brabant" to 1),
            RadioBrowser.states("The Netherlands").map { it.name to it.stationCount },
        )
        assertEquals(
            listOf("dutch" to 15, "english" to 11, "french" to 7, "german" to 7),
            RadioBrowser.languages().map { it.name to it.stationCount },
        )
        assertEquals(listOf("pop"), RadioBrowser.topGenres("NL", 1))
        // Even for ZZ, topGenres answers pop and news rather than an empty list.
        assertEquals(listOf("pop", "news"), RadioBrowser.topGenres("ZZ"))
    }

    @Test
    fun aRepeatIsServedFromCacheUntilItExpires() = runBlocking {
        val half = RadioBrowser.TTL_LIST / 2
        RadioBrowser.popular("US", limit = 1)
        // Half the list TTL old is still fresh, so the repeat is served from memory and, after a
        // relaunch, from disk.
        age(half)
        RadioBrowser.popular("US", limit = 1) // from memory
        assertFalse(fetched())
        relaunch(age = half)
        RadioBrowser.popular("US", limit = 1) // from disk
        assertFalse(fetched())
        // At the full TTL the disk copy has expired and the call fetches again; forceFresh below
        // fetches even though the copy is fresh.
        relaunch(age = RadioBrowser.TTL_LIST)
        RadioBrowser.popular("US", limit = 1) // expired
        assertTrue(fetched())
        age(half)
        RadioBrowser.popular("US", limit = 1, forceFresh = true)
        assertTrue(fetched())
    }

    @Test
    fun withEveryServerFailingAStaleCopyIsServedAndWithoutOneTheErrorPropagates() = runBlocking {
        val gb = RadioBrowser.popular("GB", limit = 2)
        // The GB copy is twice the TTL old; with every mirror and the all host failing, it is
        // still returned, while FR, never fetched, surfaces an IOException.
        relaunch(age = 2 * RadioBrowser.TTL_LIST)
        (mirrors + "all.api.radio-browser.info").forEach { StubControl.fail(it) }
        assertEquals(gb, RadioBrowser.popular("GB", limit = 2))
        assertTrue(runCatching { RadioBrowser.popular("FR", limit = 2) }.exceptionOrNull() is IOException)
    }

    @Test
    fun aFailingServerIsPassedOver() = runBlocking {
        // One server answers at a time: from the second round on, the server last used fails.
        listOf("Spreewelle" to 14, "Hafenrock" to 16, "Alpenklassik" to 17).forEachIndexed { i, (name, n) ->
            mirrors.forEachIndexed { j, host -> StubControl.fail(host, on = i != j) }
            assertEquals(listOf(n), ids(RadioBrowser.search(name, "DE")))
        }
    }
}
