package nl.alterex.tunr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.player.RadioController

// A bar that shows the current episode with its art, title, status, play or pause
// and skip controls, and a progress line.
@Composable
fun EpisodeMiniPlayer(episode: Episode, modifier: Modifier = Modifier) {
    val isPlaying by RadioController.isPlaying.collectAsState()
    val buffering by RadioController.buffering.collectAsState()
    val error by RadioController.error.collectAsState()
    val position by RadioController.position.collectAsState()
    val duration by RadioController.duration.collectAsState()
    // Guards the division: while duration is 0 or less the line stays empty instead of showing
    // NaN. Example: position 30000 of duration 120000 gives 0.25.
    val progress = if (duration > 0) position.toFloat() / duration else 0f

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(T.elevated)
            .tvClickable(
                // tap the mini player to open the full player
                shape = RoundedCornerShape(14.dp),
                1f,
            ) { AppState.showPlayer = true },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PodcastArt(episode.art, episode.podcastName, Modifier.size(44.dp), 8.dp)
            Spacer(Modifier.width(10.dp))
            // Weight 1 lets the text column take the space left after the fixed 44 dp art and
            // buttons, so long titles are cut with an ellipsis rather than pushing the controls
            // off screen.
            Column(Modifier.weight(1f)) {
                Text(
                    episode.displayTitle,
                    color = T.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // On error the podcast name is replaced by the unreachable message in the live
                // colour, while the title line stays as it is.
                Text(
                    if (error) stringResource(R.string.episode_unreachable) else episode.podcastName,
                    color = if (error) T.live else T.secondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                // The spinner is drawn first so the button sits on top of it, and it is hidden
                // once an error shows, since the refresh icon then takes over.
                if (buffering && !error) {
                    CircularProgressIndicator(Modifier.size(40.dp), color = T.accent, strokeWidth = 2.dp)
                }
                CircleIconButton(
                    icon = when {
                        error -> Icons.Rounded.Refresh
                        isPlaying || buffering -> Icons.Rounded.Pause
                        else -> Icons.Rounded.PlayArrow
                    },
                    description = stringResource(if (isPlaying) R.string.pause else R.string.play),
                    size = 40.dp,
                    bgColor = Color.Transparent,
                ) {
                    // The same branch as the icon, so the action always matches what is drawn.
                    if (error) RadioController.retry() else RadioController.togglePlay()
                }
            }
            SkipIconButton(forward = true, size = 40.dp) { RadioController.skipForward() }
        }
        ProgressLine(
            progress,
            Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 6.dp),
            height = 2.dp,
        )
    }
}
