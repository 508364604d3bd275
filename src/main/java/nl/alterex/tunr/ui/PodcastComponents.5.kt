package nl.alterex.tunr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.player.RadioController

/**
 * Vierkante (1:1) afleveringskaart; titel en podcast/datum staan *onder* de afbeelding.
 * Een aflevering die nog bezig is toont een voortgangslijn.
 */
@Composable
fun EpisodeCard(
    episode: Episode,
    queue: List<Episode>,
    modifier: Modifier = Modifier,
    width: Dp = Dims.cardWidth,
    requester: FocusRequester? = null
) {
    val current by RadioController.episode.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    val progressMap by Library.progress.collectAsState()
    // Null when no progress is stored for this episode id.
    val progress = progressMap[episode.id]
    // With nothing loaded, current is null, so no card counts as current.
    val isCurrent = current?.id == episode.id
    val shape = RoundedCornerShape(Dims.cardRadius)

    val onOpen = { Nav.episode(episode, queue) }
    // The toggle pauses or resumes the loaded episode instead of restarting it; any other episode
    // starts playing with this card's queue.
    val onToggle = {
        if (isCurrent) RadioController.togglePlay()
        else RadioController.playEpisode(episode, queue)
    }
    Column(modifier = modifier.width(width)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .tvClickable(shape = shape, requester = requester, onActivate = onOpen, onToggle = onToggle)
        ) {
            PodcastArt(episode.art, episode.podcastName, Modifier.fillMaxSize(), Dims.cardRadius)

            // Play/equalizer-knop rechtsonder.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center
            ) {
                // The equalizer shows only when this card's episode is the one loaded and it is
                // playing; a loaded but paused episode shows the play arrow again.
                if (isCurrent && playing) {
                    EqualizerBars(playing = true)
                } else {
                    Icon(Icons.Rounded.PlayArrow, null, tint = Color.White, modifier = Modifier.size(20.dp))
                }
            }

            // Only an episode that is still in progress gets a line; with no stored progress, or
            // when it is not in progress, nothing is drawn. The end padding of 52 dp (8 dp margin
            // plus the 34 dp button plus 10 dp gap) keeps the line clear of the play button in the
            // corner.
            if (progress != null && progress.inProgress) {
                ProgressLine(
                    fraction = progress.fraction,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 10.dp, end = 52.dp, bottom = 14.dp)
                        .fillMaxWidth()
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(
            text = episode.displayTitle,
            color = if (isCurrent) T.accent else T.text,
            fontSize = Dims.bodySize,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Blank parts are dropped so a missing name or date leaves no stray " · " separator; if
        // both are blank the line is empty.
        val meta = listOf(episode.podcastName, formatEpisodeDate(episode.releaseDate))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        Text(
            text = meta,
            color = T.secondary,
            fontSize = Dims.smallSize,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
