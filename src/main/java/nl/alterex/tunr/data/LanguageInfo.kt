package nl.alterex.tunr.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One language entry with its ISO 639 code and station count. */
@Serializable
data class LanguageInfo(
    val name: String = "",
    @SerialName("iso_639") val iso: String? = null,
    @SerialName("stationcount") val stationCount: Int = 0,
) {
    /**
     * The language name in the **device's current locale**, via
     * `java.util.Locale.getDisplayLanguage`, with its first letter title-cased.
     *
     * Fallback: the server [name], when the [iso] code can't be localized.
     */
    val localizedName: String
        get() {
            // A null or blank code becomes empty and fails the length check, so the server name is
            // used.
            val code = iso?.trim().orEmpty()
            if (code.length in 2..3) {
                val display = java.util.Locale(code).getDisplayLanguage(java.util.Locale.getDefault())
                // When the locale cannot resolve the code, getDisplayLanguage returns the code
                // itself, so that result is treated as unlocalized.
                if (display.isNotBlank() && !display.equals(code, ignoreCase = true)) {
                    return display.replaceFirstChar { it.titlecase(java.util.Locale.getDefault()) }
                }
            }
            // An empty name stays empty.
            return name.replaceFirstChar { it.titlecase(java.util.Locale.getDefault()) }
        }
}
