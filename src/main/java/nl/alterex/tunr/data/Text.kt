package nl.alterex.tunr.data

import java.util.Locale

/** The radio directory's genre tags that the app labels (PlaybackService.genreLabel) and ranks. */
val GENRE_TAGS = listOf(
    "pop", "rock", "jazz", "classical", "oldies", "news", "talk",
    "christian", "dance", "hiphop", "ambient", "country", "sports", "hits",
)

/** The music genres of [GENRE_TAGS]: news, talk and sports are not music. */
val MUSIC_TAGS = GENRE_TAGS - setOf("news", "talk", "sports")

/** Apple's podcast genre ids that the app offers (labels and icons in ui/PodcastComponents.kt). */
val PODCAST_GENRE_IDS = listOf(1303, 1305, 1310, 1318, 1321, 1324, 1512, 1533, 1545, 1487, 1488, 1489)

/** The country's name in the current language; [fallback] when the code has none. */
fun localizedCountryName(code: String, fallback: String = code): String {
    val cc = code.trim().uppercase()
    // Only two-letter codes are looked up; anything else returns [fallback] as given.
    if (cc.length != 2) return fallback
    // The empty language makes a country-only locale, named in the default locale that
    // LocaleHelper sets.
    val name = Locale("", cc).getDisplayCountry(Locale.getDefault())
    // An unknown code comes back blank or as itself, and then falls back too.
    return if (name.isBlank() || name.equals(cc, ignoreCase = true)) fallback else name
}

/** The flag of a two-letter country code as regional indicator symbols; "" for anything else. */
fun flagEmoji(code: String): String {
    val cc = code.trim().uppercase()
    // Letters A–Z only, so no other character lands outside the indicator range.
    if (cc.length != 2 || !cc.all { it in 'A'..'Z' }) return ""
    // Each letter's offset from 'A' is added to U+1F1E6: "NL" gives U+1F1F3 U+1F1F1.
    return cc.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}

/** HTML (or plain text) as plain text: tags dropped, entities decoded, whitespace collapsed. */
fun plainText(html: String): String = html
    .replace(Regex("(?i)<br\\s*/?>|</p>|</li>"), "\n")
    .replace(Regex("<[^>]*>"), "")
    .replace(Regex("&#(\\d+);")) { m -> m.groupValues[1].toIntOrNull()?.let { String(Character.toChars(it)) } ?: "" }
    .replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
    .replace(Regex("[ \\t\\x0B\\f\\r]+"), " ")
    .replace(Regex(" *\\n[ \\n]*"), "\n")
    .trim()

/** An Apple artwork URL asked at 600×600 px; "" for none. */
fun art600(url: String?): String = url?.trim()?.replace(Regex("\\d+x\\d+bb"), "600x600bb").orEmpty()

/** Directory rows that can play: a stream URL and a uuid, each uuid once. */
fun cleaned(stations: List<Station>): List<Station> =
    stations.filter { it.uuid.isNotBlank() && it.streamUrl.isNotBlank() }.distinctBy { it.uuid }
