package nl.alterex.tunr

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale
import nl.alterex.tunr.data.Http
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Settings

/** The app's language (Settings.language: system, nl or en) and the device's own country. */
object LocaleHelper {

    /** The device's country code (uppercase), whatever language the app shows; "" if none. */
    fun deviceCountry(): String = Resources.getSystem().configuration.locales[0].country.uppercase()

    /**
     * [base] in the language the settings ask for. Read straight from the stored settings, since
     * this runs in attachBaseContext, before Library is initialized.
     */
    fun wrap(base: Context): Context {
        val stored = base.getSharedPreferences(Library.PREFS, Context.MODE_PRIVATE).getString(Library.KEY_SETTINGS, null)
        // A missing or undecodable stored value leaves language null, so the system language
        // applies.
        val language = stored?.let { runCatching { Http.json.decodeFromString(Settings.serializer(), it) }.getOrNull() }?.language
        val explicit = language == "nl" || language == "en"
        val locale = if (explicit) Locale(language) else Resources.getSystem().configuration.locales[0]
        // Set in both cases, so anything formatted with the default locale follows the app's
        // language too.
        Locale.setDefault(locale)
        // With the system language the base context already fits, so it is returned as it is.
        if (!explicit) return base
        val config = Configuration(base.resources.configuration).apply { setLocale(locale) }
        return base.createConfigurationContext(config)
    }
}
