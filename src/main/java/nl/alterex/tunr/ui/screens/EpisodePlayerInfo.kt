/*
 * Renders the now-playing panel for a podcast episode: title, podcast name or an error notice,
 * time bar, transport controls, action icons and, on mobile, a volume slider. Playback status
 * arrives as Compose State values that are read during composition, so changes to playing, error
 * or buffering recompose the affected controls. The transport buttons call RadioController
 * directly instead of reporting back through callbacks. Device.isTV changes spacing and font size,
 * and decides whether the follow, share and volume controls appear. The sleep button only sets the
 * shared showSleep flag and leaves it to the caller to react.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.CircleIconButton
import nl.alterex.tunr.ui.EqualizerBars
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.SkipIconButton
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.heading

/**
 * hasPrevious and hasNext change how the skip-episode buttons look. onClose is called only from
 * the podcast-info action.
 */
@Composable
internal fun EpisodePlayerInfo(
    episode: Episode,
    playing: State<Boolean>,
    error: State<Boolean>,
    hasPrevious: Boolean,
    hasNext: Boolean,
    playFocus: FocusRequester,
    buffering: State<Boolean>,
    favorite: Boolean,
    onClose: () -> Unit,
    showSleep: MutableState<Boolean>,
) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Title with equalizer
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The equalizer appears only when playing is true, so buffering alone shows the title
            // without it.
            if (playing.value) {
                EqualizerBars()
                Spacer(Modifier.width(8.dp))
            }
            Text(
                episode.displayTitle,
                style = heading(if (Device.isTV) 28.sp else 22.sp),
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(4.dp))
        // When error is true, the unreachable message in T.live colour replaces the podcast name.
        Text(
            if (error.value) stringResource(R.string.episode_unreachable) else episode.podcastName,
            color = if (error.value) T.live else Color.White.copy(alpha = 0.75f),
            fontSize = 16.sp, textAlign = TextAlign.Center, maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(18.dp))
        // The bar fills the available width up to 560dp, so on wide screens it stays centred at
        // 560dp.
        TimeBar(Modifier.widthIn(max = 560.dp).fillMaxWidth())
        Spacer(Modifier.height(14.dp))

        // transport: previous · skip back · play · skip forward · next
        val transportGap = if (Device.isTV) 18.dp else 8.dp
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(transportGap)) {
            // When hasPrevious is false the button is drawn at 0.35 alpha.
            CircleIconButton(
                Icons.Rounded.SkipPrevious,
                stringResource(R.string.previous_episode),
                tint = if (hasPrevious) Color.White else Color.White.copy(alpha = 0.35f),
                background = Color.Transparent, size = 48.dp,
                onClick = { RadioController.previous() },
            )
            // This button and the one after the play button differ in their first argument and
            // their RadioController call: skipBack here, skipForward there.
            SkipIconButton(false, size = 56.dp) { RadioController.skipBack() }
            Box(contentAlignment = Alignment.Center) {
                // buffering ring around the play button
                if (buffering.value && !error.value) {
                    // The ring is 86dp around a 76dp button in a centred Box, so about 5dp of ring
                    // shows on each side. It is hidden on error, so a failed stream shows only the
                    // retry icon.
                    CircularProgressIndicator(
                        Modifier.size(86.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
                // Icon, label and click action use the same priority: error wins over everything,
                // then playing or buffering, then idle. For example, with error and buffering both
                // true, the button shows Refresh, reads "retry" and calls retry(). With only
                // buffering true, it shows Pause, so playback can be stopped before audio starts.
                CircleIconButton(
                    when {
                        error.value -> Icons.Rounded.Refresh
                        playing.value || buffering.value -> Icons.Rounded.Pause
                        else -> Icons.Rounded.PlayArrow
                    },
                    stringResource(if (error.value) R.string.retry else if (playing.value || buffering.value) R.string.pause else R.string.play),
                    onClick = {
                        if (error.value) RadioController.retry() else RadioController.togglePlay()
                    },
                    size = 76.dp, background = T.accent, focusRequester = playFocus,
                )
            }
            SkipIconButton(true, size = 56.dp) { RadioController.skipForward() }
            // Unlike the previous button, the click here does nothing when hasNext is false, which
            // matches its dimmed tint.
            CircleIconButton(
                Icons.Rounded.SkipNext,
                stringResource(R.string.next_episode),
                tint = if (hasNext) Color.White else Color.White.copy(alpha = 0.35f),
                background = Color.Transparent, size = 48.dp,
                onClick = { if (hasNext) RadioController.next() },
            )
        }
        Spacer(Modifier.height(22.dp))

        // action icons row — TV keeps the direct follow toggle; share is mobile only.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // On TV, favorite sets the icon, the label and the tint together, and the click
            // toggles follow for the episode's podcast.
            if (Device.isTV) {
                ActionButton(
                    if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    stringResource(if (favorite) R.string.following else R.string.follow),
                    if (favorite) T.accent else Color.White,
                    onClick = { Library.toggleFollow(episode.podcast()) },
                )
            }
            SpeedButton()
            // The label comes from sleepLabel(). The click only raises showSleep, and the caller
            // owns that state.
            ActionButton(
                Icons.Rounded.Bedtime, sleepLabel(), onClick = { showSleep.value = true }
            )
            // onClose runs before Nav.podcast, so the panel is dismissed before the podcast screen
            // opens.
            ActionButton(
                Icons.Rounded.Info, stringResource(R.string.podcast_info),
                onClick = { onClose(); Nav.podcast(episode.podcast()) },
            )
            if (!Device.isTV) {
                // The context is read here during composition because composition locals cannot be
                // read inside the onClick lambda, so the lambda captures ctx instead.
                val ctx = LocalContext.current
                ActionButton(
                    Icons.Rounded.Share, stringResource(R.string.share),
                    onClick = { shareEpisode(ctx, episode) }
                )
            }
        }

        // volume — mobile only
        if (!Device.isTV) {
            // The volume slider is capped at 420dp, narrower than the 560dp time bar above it.
            Spacer(Modifier.height(22.dp))
            VolumeSlider(Modifier.widthIn(max = 420.dp).fillMaxWidth())
        }
    }
}
