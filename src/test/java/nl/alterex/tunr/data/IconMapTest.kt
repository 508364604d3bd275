/*
 * Checks IconMap, which loads a per-country icon table with ensure and then answers cached and
 * knownAbsent right away for stations of that country. Each test resets the fail switches and
 * calls init first. Tables stay loaded across tests, so each test uses its own countries. ensure
 * also picks up a table already written under the cache directory's icons2 folder. A failing host
 * is expected to raise version once and then hold off further fetches for a while.
 */
package nl.alterex.tunr.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The per-country icon tables (stubs/data/icontables.json); each test uses countries no other test loads. */
@RunWith(RobolectricTestRunner::class)
class IconMapTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The number fills the uuid's last 12 digits, so station(1, "NL") ends in 000000000001; the
     * name defaults to empty.
     */
    private fun station(n: Int, cc: String, name: String = "") =
        Station(uuid = "9c1e0000-7a11-4d00-8000-%012d".format(n), name = name, countryCode = cc)

    @Before
    fun clean() {
        // Resetting first keeps a fail switch left on by an earlier test from breaking the loads
        // here.
        StubControl.reset()
        IconMap.init(context)
    }

    @After
    fun resetStubs() {
        StubControl.reset()
    }

    @Test
    fun aTableAnswersByUuidThenByNormalizedNameAndOnlyHttps() = runBlocking {
        val grachtengordel = station(1, "NL")
        // ensure must finish before cached or knownAbsent is asked; both only read a table that is
        // already loaded.
        IconMap.ensure("NL")
        assertEquals("https://logos.tunr.test/icons/${grachtengordel.uuid}.png", IconMap.cached(grachtengordel))
        // The name lookup normalizes both sides: the country " nl" is trimmed and case-folded to
        // NL, and "Radio  Café Noord!" loses its case, spaces, accent and punctuation to match the
        // key radiocafenoord.
        assertEquals("https://logos.tunr.test/icons/nl/radiocafenoord.png", IconMap.cached(Station(uuid = "x", name = "Radio  Café Noord!", countryCode = " nl")))
        val amstel = station(2, "NL", "Amstel Jazz Radio")
        assertNull(IconMap.cached(amstel))
        // A station of a loaded country whose uuid and name are both unlisted gets null from
        // cached and true from knownAbsent.
        assertTrue(IconMap.knownAbsent(amstel))
        // a table an earlier launch kept on disk, with a plain-http icon
        File(context.cacheDir, "icons2/XA.json").writeText("""{"u":{"a":"http://logos.tunr.test/a.png"},"n":{"b":"https://logos.tunr.test/b.png"}}""")
        IconMap.ensure("XA")
        // The uuid entry is plain http and is refused, and the lookup does not fall back to the
        // name table even though name b is listed there.
        assertNull(IconMap.cached(Station(uuid = "a", name = "b", countryCode = "XA")))
        // Name matching ignores case, so "B" finds the entry stored as b.
        assertEquals("https://logos.tunr.test/b.png", IconMap.cached(Station(uuid = "c", name = "B", countryCode = "XA")))
    }

    @Test
    fun aMissingCountryIsAnEmptyTableAndAFailingHostBacksOff() = runBlocking {
        val zinneke = station(21, "BE")
        IconMap.ensure("BE")
        // A country the table server has no entry for loads as an empty table, so its station is
        // both ready and known absent.
        assertTrue(IconMap.isReady(zinneke) && IconMap.knownAbsent(zinneke))
        val soho = station(27, "GB")
        // Before GB is loaded, knownAbsent is false: an unloaded country is unknown, not absent.
        assertFalse(IconMap.knownAbsent(soho))
        StubControl.fail("tunr.online")
        val version = IconMap.version.value
        IconMap.ensure("GB")
        // A failed load still raises version by exactly one and marks GB's stations known absent.
        assertEquals(version + 1, IconMap.version.value)
        assertTrue(IconMap.knownAbsent(soho))
        // answering again changes nothing while the back-off lasts
        StubControl.fail("tunr.online", on = false)
        // With the host answering again, ensureFor makes no new fetch during the back-off, so
        // version, cached and knownAbsent stay as they were after the failure.
        IconMap.ensureFor(listOf(soho))
        assertEquals(version + 1, IconMap.version.value)
        assertNull(IconMap.cached(soho))
        assertTrue(IconMap.knownAbsent(soho))
    }
}
