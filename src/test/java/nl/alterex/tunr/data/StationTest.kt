/*
 * Decodes directory rows with the same Http.json that RadioBrowser uses and checks what Station
 * derives from them: display name, tags, genre line, place line and flags. The first test sets
 * Locale.ENGLISH because the place line shows the country as Netherlands, while the row's country
 * field says The Netherlands.
 */
package nl.alterex.tunr.data

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the app derives from a directory row, decoded the way RadioBrowser decodes it. */
class StationTest {
    private fun decode(json: String) = Http.json.decodeFromString(Station.serializer(), json)

    @Test
    fun derivedValuesOfADirectoryRow() {
        Locale.setDefault(Locale.ENGLISH)
        val s = decode(
            """{"stationuuid":"u1","name":"  Radio \n One ","url":"https://a/pls","url_resolved":"https://a/stream",
               "tags":"Pop, rock,,pop , Hits,jazz","countrycode":"NL","country":"The Netherlands","state":"Utrecht",
               "hls":1,"lastcheckok":0,"geo_lat":52.1,"geo_long":5.1,"clicktrend":3,"votes":null}"""
        )
        // The name is trimmed and its inner whitespace and newline collapse to single spaces.
        assertEquals("Radio One", s.displayName)
        // Tags are trimmed and lowercased, empty ones dropped and repeats removed; genresLine
        // capitalizes only the first three.
        assertEquals(listOf("pop", "rock", "hits", "jazz"), s.tagList)
        assertEquals("pop", s.firstTag)
        assertEquals("Pop · Rock · Hits", s.genresLine)
        assertEquals("Utrecht, Netherlands", s.placeLine())
        assertTrue(s.isHls)
        // A row with lastcheckok 0 still decodes normally, and a null votes decodes as 0.
        assertTrue(s.hasGeo)
        assertEquals(0, s.lastCheckOk)
        assertEquals(0, s.votes)
    }

    @Test
    fun aRowWithoutNameTagsOrPlace() {
        val s = decode("""{"stationuuid":"u2","name":" ","countrycode":"XX","country":"Nowhere","geo_lat":1.0}""")
        // A blank name falls back to "Radio".
        assertEquals("Radio", s.displayName)
        assertEquals(null, s.firstTag)
        assertEquals("", s.genresLine)
        assertEquals("Nowhere", s.placeLine())
        // hasGeo needs both coordinates, and this row only has geo_lat.
        assertFalse(s.hasGeo)
        // cleaned leaves this row out entirely.
        assertEquals(listOf<Station>(), cleaned(listOf(s)))
    }
}
