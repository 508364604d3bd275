package nl.alterex.tunr.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Mood
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material.icons.rounded.Work
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Podcast

// The PodcastRowSection composable lays out a section header and a horizontal row
// of podcasts, an error with retry, or a loading skeleton.
@Composable
fun PodcastRowSection(
    title: String,
    state: LoadState<List<Podcast>>?,
    localPodcasts: List<Podcast>? = state?.value,
    onAction: (() -> Unit)? = null,
    highlighted: Boolean = false,
    firstItemFocus: FocusRequester? = null,
) {
    // The header is skipped entirely in two cases: when there is no state and no local items, and
    // when loading finished with nothing to show. A header with an error or a skeleton appears
    // only while state is non-null and has no value.
    when {
        state == null && localPodcasts.isNullOrEmpty() -> Unit // section disabled
        // Loaded, but nothing to show.
        state?.value != null && localPodcasts.isNullOrEmpty() -> Unit
        else -> Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            // The action is dropped when there are no items, so it is offered only beside a
            // populated row.
            SectionHeader(
                title = title,
                onAction = if (localPodcasts.isNullOrEmpty()) null else onAction,
            )
            Spacer(Modifier.height(10.dp))
            // The skeleton covers a state that has no value and has not failed.
            when {
                // A non-empty local list wins over the error and loading branches, so a failed
                // refresh still shows the items already held instead of the retry message.
                !localPodcasts.isNullOrEmpty() -> {
                    // On TV the row gets extra vertical padding so focused items have room.
                    LazyRow(
                        contentPadding = PaddingValues(
                            horizontal = Dims.edge,
                            vertical = if (Device.isTV) 10.dp else 0.dp,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
                    ) {
                        // Keys come from podcast.id, so duplicate ids in the list make the lazy
                        // row throw.
                        itemsIndexed(localPodcasts, key = { _, podcast -> podcast.id }) { index, podcast ->
                            PodcastCard(
                                podcast = podcast,
                                count = if (highlighted) index + 1 else null,
                                modifier = if (index == 0 && firstItemFocus != null) {
                                    // Only the first item gets the requester, so requesting focus
                                    // lands at the start of the row.
                                    Modifier.focusRequester(firstItemFocus)
                                } else {
                                    Modifier
                                },
                            )
                        }
                    }
                }
                // Distinct error state with a retry button (not styled as an empty list).
                state?.failed == true -> ErrorRetry(
                    message = stringResource(R.string.error_loading_podcasts),
                    canRetry = true,
                    onRetry = state.retry,
                )
                else -> SkeletonRow()
            }
        }
    }
}

/**
 * Each id here needs a matching branch in podcastGenreIcon; unknown ids fall back to the generic
 * label.
 */
fun podcastGenreLabel(id: Int): Int = when (id) {
    1303 -> R.string.pgenre_comedy
    1305 -> R.string.pgenre_kids
    1310 -> R.string.pgenre_music
    1318 -> R.string.pgenre_technology
    1321 -> R.string.pgenre_business
    1324 -> R.string.pgenre_society
    1512 -> R.string.pgenre_health
    1533 -> R.string.pgenre_science
    1545 -> R.string.pgenre_sports
    1487 -> R.string.pgenre_history
    1488 -> R.string.pgenre_true_crime
    1489 -> R.string.pgenre_news
    else -> R.string.genre_other
}

/** Glyph per podcast genre id; falls back to a headphone glyph. */
fun podcastGenreIcon(id: Int): ImageVector = when (id) {
    1303 -> Icons.Rounded.Mood            // Comedy
    1305 -> Icons.Rounded.ChildCare       // Kids
    1310 -> Icons.Rounded.MusicNote       // Music
    1318 -> Icons.Rounded.Computer        // Technology
    1321 -> Icons.Rounded.Work            // Business
    1324 -> Icons.Rounded.People          // Society
    1512 -> Icons.Rounded.FitnessCenter   // Health
    1533 -> Icons.Rounded.School          // Science
    1545 -> Icons.Rounded.SportsSoccer    // Sports
    1487 -> Icons.Rounded.History         // History
    1488 -> Icons.Rounded.Gavel           // True Crime
    1489 -> Icons.Rounded.Newspaper       // News
    else -> Icons.Rounded.Headphones      // other genres
}

/** mm:ss / h:mm:ss for the player time row. */
fun formatClock(ms: Long): String {
    // Negative positions are clamped to zero, so the clock never shows a minus sign. For example,
    // 3 725 000 ms gives "1:02:05".
    val s = (ms.coerceAtLeast(0L) / 1000)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/** Compact episode length, rounded to whole minutes. */
@Composable
fun formatDurationShort(ms: Long): String {
    if (ms <= 0) return ""
    // Adding 30 000 ms rounds to the nearest minute, so 89 999 ms gives 1 and 90 000 ms gives 2;
    // anything under 30 s is still shown as 1 minute.
    val totalMin = ((ms + 30_000) / 60_000).coerceAtLeast(1L)
    val h = totalMin / 60
    val m = totalMin % 60
    return if (h > 0) stringResource(R.string.hours_minutes, h.toInt(), m.toInt())
    else stringResource(R.string.minutes_n, m.toInt())
}

/** ISO date -> locale-medium date, or "" if unparsable. */
fun formatEpisodeDate(iso: String): String {
    val date = parseIsoDate(iso) ?: return ""
    return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(date)
}

/** Parse an ISO-8601 timestamp or a plain YYYY-MM-DD date. Null on short/unparsable input. */
fun parseIsoDate(iso: String): Date? {
    // Blank padding is trimmed first, so surrounding whitespace neither fails the length check nor
    // the parse.
    val t = iso.trim()
    // Anything shorter than ten characters cannot hold a full YYYY-MM-DD date, so it is rejected
    // before any pattern is tried.
    if (t.length < 10) return null
    // Order matters: the literal 'Z' form is tried first, then numeric offsets, and the bare date
    // last as a fallback.
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd")) {
        val f = SimpleDateFormat(pattern, Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC"); isLenient = true
        }
        // The date-only pattern reads just the first ten characters, so a timestamp with an
        // unsupported suffix still yields its day at midnight UTC.
        val input = if (pattern == "yyyy-MM-dd") t.take(10) else t
        runCatching { f.parse(input) }.getOrNull()?.let { return it }
    }
    return null
}

/** 1.25 -> "1.25×", 2.0 -> "2×". */
fun speedLabel(v: Float): String {
    val nf = java.text.NumberFormat.getNumberInstance(Locale.getDefault()).apply {
        maximumFractionDigits = 2; minimumFractionDigits = 0
    }
    return "${nf.format(v.toDouble())}×"
}

@Composable
fun episodeCount(n: Int): String {
    // The count is formatted with the locale's digit grouping, while the raw n still picks the
    // plural form.
    val nf = java.text.NumberFormat.getIntegerInstance()
    return pluralStringResource(R.plurals.episode_count, n, nf.format(n.toLong()))
}
