package nl.alterex.tunr.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.player.RadioController

@Composable
fun EpisodeRow(
    episode: Episode,
    queue: List<Episode>,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    val current by RadioController.episode.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    val progress by Library.progress.collectAsState()
    // Matched by id, so a null current episode never counts as current.
    val isCurrent = current?.id == episode.id
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .tvClickable(shape, 1.02f, requester) {
                Nav.episode(episode, queue)
            }
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val epProg = progress[episode.id]
                if (epProg?.finished == true) {
                    Icon(
                        Icons.Rounded.CheckCircle, stringResource(R.string.played),
                        modifier = Modifier.size(14.dp),
                        tint = T.accent
                    )
                    Spacer(Modifier.width(4.dp))
                }
                // Blank parts are dropped so that a missing date or a sub-minute duration leaves
                // no dangling " · " separator.
                val meta = listOf(
                    formatEpisodeDate(episode.releaseDate),
                    formatDurationShort(episode.durationMs)
                ).filter { it.isNotBlank() }.joinToString(" · ")
                Text(meta, color = T.secondary, fontSize = 12.sp, maxLines = 1)
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The equalizer shows only while this episode is both current and playing, not
                // when it is merely paused as current.
                if (isCurrent && playing) {
                    EqualizerBars()
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = episode.displayTitle,
                    color = if (isCurrent) T.accent else T.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (episode.summary.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = episode.summary,
                    color = T.secondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            val epProgress = progress[episode.id]
            if (epProgress?.inProgress == true) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The bar takes half the row width, capped at 160dp.
                    ProgressLine(
                        fraction = epProgress.fraction,
                        modifier = Modifier
                            .widthIn(max = 160.dp)
                            .fillMaxWidth(0.5f)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Clamped so that a stored position past the duration never shows negative
                    // time left.
                    val left = (epProgress.durationMs - epProgress.positionMs).coerceAtLeast(0L)
                    Text(
                        stringResource(R.string.time_left, formatDurationShort(left)),
                        color = T.secondary, fontSize = 12.sp, maxLines = 1
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        // On the current episode this toggles play and pause. Any other episode starts playing
        // together with its queue, while clicking the row itself only navigates.
        CircleIconButton(
            icon = if (isCurrent && playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            contentDescription = stringResource(if (isCurrent && playing) R.string.pause else R.string.play),
            size = 44.dp,
            background = T.surface,
            onClick = {
                if (isCurrent) RadioController.togglePlay()
                else RadioController.playEpisode(episode, queue)
            }
        )
    }
}

internal fun formatSeconds(ms: Long): String {
    // Negative input is clamped to zero. For example, 3_725_000 ms gives "1:02:05" and 65_000 ms
    // gives "1:05".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

private fun formatDurationLong(ms: Long): String {
    val h = ms / 3_600_000
    val m = (ms % 3_600_000) / 60_000
    return when {
        h > 0 -> "${h}u ${m}m"
        m > 0 -> "${m}m"
        // Unlike the short form, a positive duration under a minute shows "<1m" rather than
        // nothing.
        ms > 0 -> "<1m"
        else -> ""
    }
}

@Composable
fun formatDurationShort(ms: Long): String {
    // Durations under a minute give an empty string, which the meta line then filters out. For
    // example, 5_400_000 ms gives "1u 30m".
    val h = ms / 3_600_000
    val m = (ms % 3_600_000) / 60_000
    return when {
        h > 0 -> "${h}u ${m}m"
        m > 0 -> "${m}m"
        else -> ""
    }
}

fun formatEpisodeDate(iso: String): String {
    // Strings shorter than ten characters, the empty string included, are returned unchanged.
    if (iso.length < 10) return iso
    val year = iso.substring(0, 4)
    // An unparseable month falls back to the first ten characters, and an unparseable day falls
    // back to year and month only.
    val month = iso.substring(5, 7).toIntOrNull() ?: return iso.substring(0, 10)
    val day = iso.substring(8, 10).toIntOrNull() ?: return iso.substring(0, 7)
    val months = listOf("jan", "feb", "mrt", "apr", "mei", "jun",
        "jul", "aug", "sep", "okt", "nov", "dec")
    val cur = java.util.Calendar.getInstance()
    // Dates from the current calendar year drop the year, and other years add its last two digits,
    // so "2023-03-07" shown in a later year reads "7 mrt 23". Day and month print without leading
    // zeros because they are parsed to Int.
    return if (year.toInt() == cur.get(java.util.Calendar.YEAR))
        "$day ${months[month - 1]}"
    else
        "$day ${months[month - 1]} ${year.takeLast(2)}"
}
