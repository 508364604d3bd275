/*
 * Launches MainActivity with no intent and checks that the theme, the app's own strings, plurals,
 * colour and raw sound, and a media library's string all resolve. A second test stores Settings
 * with language "nl" as JSON in the shared preferences that Library reads, and the activity built
 * after it reads its strings in Dutch. The PlayerRule is there because the activity connects to
 * the player as it starts. The default locale is reset after each test, so a stored Dutch setting
 * cannot carry over.
 */
package nl.alterex.tunr

import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import nl.alterex.tunr.data.Http
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Settings
import nl.alterex.tunr.player.PlayerRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** MainActivity starts from the manifest with the app's theme and resources, app and library alike. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application context lets settings be written before any activity exists.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    // MainActivity connects to the player as it starts.
    @get:Rule val player = PlayerRule()

    @After
    fun systemLanguage() = Locale.setDefault(Locale.US)

    @Test
    fun startsWithTheThemeBackgroundAndResolvesResources() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The cast holds only while the window background is a plain colour drawable.
        assertEquals(0xFF0A0A0C.toInt(), (activity.window.decorView.background as ColorDrawable).color)
        assertEquals("Tunr", activity.getString(R.string.app_name))
        assertEquals("Settings", activity.getString(R.string.settings))
        assertEquals("1 station", activity.resources.getQuantityString(R.plurals.station_count, 1, "1"))
        // Quantities 1 and 12 pick the singular and plural forms, and the count is filled in from
        // the string argument.
        assertEquals("12 stations", activity.resources.getQuantityString(R.plurals.station_count, 12, "12"))
        assertEquals(0xFFFF5A1F.toInt(), activity.getColor(R.color.tunr_accent))
        // More than 1000 bytes shows that the raw sound is packaged with real content.
        assertTrue(activity.resources.openRawResource(R.raw.tunr_tune).use { it.readBytes().size } > 1000)
        // A library's own resource, read by its own R class.
        assertTrue(activity.getString(androidx.media3.session.R.string.media3_controls_play_description).isNotBlank())
    }

    @Test
    fun theStoredLanguageSetsTheActivitysTexts() {
        // commit() writes synchronously, so the setting is stored before the activity is built;
        // encoding with Http.json matches the format Library decodes.
        context.getSharedPreferences(Library.PREFS, Context.MODE_PRIVATE).edit()
            .putString(Library.KEY_SETTINGS, Http.json.encodeToString(Settings.serializer(), Settings(language = "nl"))).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Instellingen", activity.getString(R.string.settings))
        assertEquals("12 zenders", activity.resources.getQuantityString(R.plurals.station_count, 12, "12"))
    }
}
