package nl.alterex.tunr.data

import kotlinx.serialization.Serializable

/**
 * Settings the app remembers. [language] starts at "system", so the app initially follows the
 * phone's language (nl/en).
 */
@Serializable
data class Settings(
    val language: String = SYSTEM, // system | nl | en
    val introMusic: Boolean = true,
    val defaultSleepMinutes: Int = 0,
    val autoplayLast: Boolean = false,
    // Usage stats (see Stats): on by default.
    val shareStats: Boolean = true,
) {
    companion object {
        /**
         * The default for language; any value other than "nl" or "en" follows the phone's
         * language.
         */
        const val SYSTEM = "system"
    }
}
