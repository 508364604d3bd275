package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.EpisodeProgress
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.PillButton
import nl.alterex.tunr.ui.ProgressLine
import nl.alterex.tunr.ui.formatDurationShort
import nl.alterex.tunr.ui.formatEpisodeDate
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.tvClickable

/** The episode's info pane: show + title, date + duration, progress, and the
 *  play / mark-played buttons. */
internal class EpisodeInfoContent(
    private val wide: Boolean,
    private val episode: Episode,
    private val progress: EpisodeProgress?,
    private val isCurrent: Boolean,
    private val playFocus: FocusRequester,
    private val queue: List<Episode>,
    private val playing: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Narrow layouts center the column and the title text together. Wide ones align both to
        // the start edge.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
        ) {
            Text(
                episode.podcastName,
                color = T.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .tvClickable(RoundedCornerShape(8.dp), 1.03f) {
                        // The show name doubles as a link to its podcast page.
                        Nav.podcast(episode.podcast())
                    }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
            )
            Spacer(Modifier.height(4.dp))
            Text(
                episode.displayTitle,
                style = heading(if (Device.isTV()) 30.sp else 24.sp),
                textAlign = if (wide) TextAlign.Start else TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // Blank parts are dropped before joining, so a missing date or zero duration leaves no
            // stray " · " separator. With both present the line reads like "date · duration".
            val meta = listOf(
                formatEpisodeDate(episode.releaseDate),
                formatDurationShort(episode.durationMs),
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(meta, color = T.secondary, fontSize = 14.sp)

            // The bar and its spacer appear only while the episode is partly heard, so new and
            // finished episodes keep the tighter layout.
            if (progress != null && progress.inProgress) {
                Spacer(Modifier.height(10.dp))
                ProgressLine(progress.fraction, modifier = Modifier.width(200.dp))
            }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Reads the shared playing state only when this episode is the current one, so
                // another episode's playback never turns this button into Pause.
                val playing = isCurrent && this@EpisodeInfoContent.playing.value
                PillButton(
                    label = if (playing) stringResource(R.string.pause)
                    else if (progress != null && progress.inProgress) stringResource(R.string.resume)
                    else stringResource(R.string.play),
                    icon = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    focusRequester = playFocus,
                ) {
                    // The current episode toggles in place, keeping its position. Any other
                    // episode starts fresh with the given queue, so what plays next follows this
                    // list.
                    if (isCurrent) RadioController.togglePlay()
                    else RadioController.playEpisode(episode, queue)
                }
                // A null progress counts as not finished, so an episode never opened shows "mark
                // played".
                val finished = progress?.finished == true
                PillButton(
                    label = if (finished) stringResource(R.string.mark_unplayed)
                    else stringResource(R.string.mark_played),
                    icon = if (finished) Icons.Rounded.RadioButtonUnchecked else Icons.Rounded.CheckCircle,
                    filled = false,
                ) { Library.markFinished(episode, !finished) }
            }
        }
    }
}
