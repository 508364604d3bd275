package nl.alterex.tunr.data

import android.content.Context
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The usage ping as the stats stand-in records it; it records only pings that carry the app's apikey. */
@RunWith(RobolectricTestRunner::class)
class StatsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences Stats keeps its install id and last ping time in.
     */
    private val prefs = context.getSharedPreferences("tunr_stats", Context.MODE_PRIVATE)
    /**
     * Other runs' pings are recorded too; this random id picks out this run's.
     */
    private val id = UUID.randomUUID().toString()

    /** This install's recorded pings, once [count] have arrived (5 s at most). */
    private fun pings(count: Int): List<JsonObject> {
        // Pings go out in the background, so this polls for up to 5 s.
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            val mine = Http.json.parseToJsonElement(StubControl.get("/pings")).jsonArray
                .map { it.jsonObject["ping"]!!.jsonObject }.filter { it["id"]?.jsonPrimitive?.content == id }
            if (mine.size >= count || System.currentTimeMillis() > deadline) return mine
            Thread.sleep(50)
        }
    }

    private fun ping(country: String, shareStats: Boolean = true) {
        Library.updateSettings { it.copy(shareStats = shareStats) }
        Library.setCountry(Country(country, country, 1))
        Stats.pingIfDue(context)
    }

    @After
    fun restore() {
        Library.updateSettings { it.copy(shareStats = true) }
    }

    @Test
    fun onePingPer12HoursAndNoneWithSharingOff() {
        Locale.setDefault(Locale.US)
        Library.init(context)
        Library.updateSettings { it.copy(language = Settings.SYSTEM) }
        prefs.edit().putString("install_id", id).commit() // tells this run's pings from others
        ping("nl")
        val expected = buildJsonObject {
            // lang is "en" because the language is SYSTEM and the locale US. The country "nl" goes
            // out as "NL".
            put("id", id); put("platform", "android"); put("device", "Android-telefoon")
            put("model", Build.MODEL); put("os", Build.VERSION.RELEASE); put("version", "1.0.0"); put("build", 50)
            put("country", "NL"); put("lang", "en"); put("carplay", false)
        }
        assertEquals(listOf(expected), pings(1))
        val deadline = System.currentTimeMillis() + 5_000
        // Waits until the first ping has stored its time, so that time is what holds back the next
        // one.
        while (prefs.getLong("last_ping", 0) == 0L && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(50) // the first ping's call ends, so only the interval holds the next one back
        ping("de") // within 12 h
        // Without last_ping a ping would be due, but sharing is off, so none is sent.
        prefs.edit().remove("last_ping").commit()
        ping("fr", shareStats = false)
        // 13 hours back is past the 12-hour interval.
        prefs.edit().putLong("last_ping", System.currentTimeMillis() - 13 * 3_600_000L).commit()
        ping("gb") // a second ping, which the ones above would have held back had they been sent
        assertEquals(listOf("NL", "GB"), pings(2).map { it["country"]!!.jsonPrimitive.content })
    }
}
