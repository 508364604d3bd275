/*
 * Draws the full player for the current station or episode, reading what plays from
 * RadioController flows. When both are set, the episode wins: the art and info slots both branch
 * on it first. A wide layout puts art and info side by side; a narrow one stacks them in a
 * scrolling column. The sleep dialog's open flag lives in NowPlayingScreen and is handed down as
 * showSleep, so an info section opens the dialog and the screen draws it. The volume slider writes
 * the system music stream directly and follows outside changes through a content observer. The
 * time bar seeks only when a drag ends.
 */
package nl.alterex.tunr.ui.screens

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.CircleIconButton
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.EqualizerBars
import nl.alterex.tunr.ui.LivePill
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.PodcastArt
import nl.alterex.tunr.ui.StationArt
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.formatClock
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.isWide
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.speedLabel
import nl.alterex.tunr.ui.tvClickable

/** The speeds an episode can play at. */
private val SPEEDS = listOf(0.8f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

/** The minutes the sleep timer offers, as the default timer in the settings does. */
private val SLEEP_MINUTES = listOf(15, 30, 60)

/**
 * The full player for what plays now, a station or an episode: art, titles, transport, actions,
 * the volume and the sleep timer. [onClose] returns to where it was opened.
 */
@Composable
fun NowPlayingScreen(onClose: () -> Unit) {
    // Station, episode, artwork, queue and followed podcasts are delegated and read here; playing,
    // error and buffering stay State objects, so the child sections read them where they are
    // drawn.
    val station by RadioController.station.collectAsState()
    val episode by RadioController.episode.collectAsState()
    val artwork by RadioController.artwork.collectAsState()
    val episodeQueue by RadioController.episodeQueue.collectAsState()
    val followed by Library.followedPodcasts.collectAsState()
    val playing = RadioController.isPlaying.collectAsState()
    val error = RadioController.error.collectAsState()
    val buffering = RadioController.buffering.collectAsState()
    // Saveable, so an open sleep dialog stays open across configuration changes.
    val showSleep = rememberSaveable { mutableStateOf(false) }
    // Given to the play button of either info section, so the main play control gets the initial
    // focus.
    val playFocus = rememberInitialFocus()
    val wide = isWide()
    // The system back action runs onClose, the same callback as the arrow button.
    BackHandler(onBack = onClose)

    // Copied into plain locals because delegated properties cannot be smart cast; the lambdas
    // below then use ep and st as non-null after their checks.
    val ep = episode
    val st = station
    // 340dp on TV, 320dp in the wide layout and 300dp otherwise.
    val artSize = if (Device.isTV()) 340.dp else if (wide) 320.dp else 300.dp
    val art: @Composable () -> Unit = {
        when {
            // Checked before the station, so an episode's art wins when both are set.
            ep != null -> PodcastArt(ep.art, ep.podcastName, Modifier.size(artSize), 20.dp)
            // The track's artwork, when the now-playing title has one, stands in for the logo.
            st != null -> StationArt(st, Modifier.size(artSize), 20.dp, artwork)
        }
    }
    val info: @Composable () -> Unit = {
        when {
            ep != null -> {
                // An episode missing from the queue gives index -1, which disables both previous
                // and next. For example, in a queue of three, index 0 gives no previous but a
                // next, and index 2 gives a previous but no next.
                val index = episodeQueue.indexOfFirst { it.id == ep.id }
                EpisodePlayerInfo(
                    ep, playing, error,
                    hasPrevious = index > 0,
                    hasNext = index >= 0 && index < episodeQueue.lastIndex,
                    playFocus = playFocus, buffering = buffering,
                    favorite = followed.any { it.id == ep.podcastId },
                    onClose = onClose, showSleep = showSleep,
                )
            }
            // The station branch is reached only when no episode is set.
            st != null -> StationPlayerInfo(st, playing, error, buffering, playFocus, onClose, showSleep)
        }
    }

    // The player takes the taps on its empty space too, so none reaches the screens under it.
    Column(Modifier.fillMaxSize().background(T.bg).pointerInput(Unit) {}.statusBarsPadding()) {
        // The header row holds the close arrow and the now-playing label above both layouts.
        Row(
            Modifier.fillMaxWidth().padding(start = Dims.edge - 8.dp, top = 8.dp, end = Dims.edge, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closes with the same onClose that the back handler uses.
            CircleIconButton(
                Icons.Rounded.KeyboardArrowDown, stringResource(R.string.close),
                size = 40.dp, background = Color.Transparent, onClick = onClose,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(if (Device.isTV()) R.string.now_playing_tv else R.string.now_playing),
                color = T.secondary, fontSize = 15.sp,
            )
        }
        // In the wide layout only the info column scrolls; weight with fill false lets it shrink
        // to its content so the centred spacing stays balanced.
        if (wide) {
            Row(
                Modifier.fillMaxSize().padding(horizontal = Dims.edge),
                horizontalArrangement = Arrangement.spacedBy(48.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                art()
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { info() }
            }
        } else {
            // In the narrow layout art and info scroll together; the padding comes after
            // verticalScroll, so it applies inside the scrolled content.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Dims.edge),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(12.dp))
                art()
                Spacer(Modifier.height(28.dp))
                info()
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Drawn after the Column, outside both layouts; the end-of-episode option is offered only when
    // an episode is playing.
    if (showSleep.value) SleepTimerDialog(episode = ep != null) { showSleep.value = false }
}

/** A station's part of the player: its name, the title on air, transport, actions and volume. */
@Composable
private fun StationPlayerInfo(
    station: Station,
    playing: State<Boolean>,
    error: State<Boolean>,
    buffering: State<Boolean>,
    playFocus: FocusRequester,
    onClose: () -> Unit,
    showSleep: MutableState<Boolean>,
) {
    // The context is needed only by the share action.
    val ctx = LocalContext.current
    val nowPlaying by RadioController.nowPlaying.collectAsState()
    val queue by RadioController.queue.collectAsState()
    val favorites by Library.favorites.collectAsState()
    val favorite = favorites.any { it.uuid == station.uuid }
    // canSkip only dims the skip icons when the queue holds one station or none; both buttons keep
    // their click handlers.
    val canSkip = queue.size > 1
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The equalizer appears before the name only while playing.
            if (playing.value) {
                EqualizerBars()
                Spacer(Modifier.width(8.dp))
            }
            Text(
                station.displayName, style = heading(if (Device.isTV()) 28.sp else 22.sp),
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The title on air, or the place while none is known; an unreachable station says so.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The live pill is hidden while the station is unreachable, leaving only the error
            // text.
            if (!error.value) {
                LivePill()
                Spacer(Modifier.width(8.dp))
            }
            Text(
                when {
                    error.value -> stringResource(R.string.station_unreachable)
                    else -> nowPlaying?.line ?: station.placeLine()
                },
                color = if (error.value) T.live else Color.White.copy(alpha = 0.75f),
                fontSize = 16.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(22.dp))

        // transport: previous station · play · next station
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (Device.isTV()) 18.dp else 16.dp)) {
            CircleIconButton(
                Icons.Rounded.SkipPrevious, stringResource(R.string.previous_station),
                tint = if (canSkip) Color.White else Color.White.copy(alpha = 0.35f),
                background = Color.Transparent, size = 56.dp,
                onClick = { RadioController.previous() },
            )
            Box(contentAlignment = Alignment.Center) {
                // While buffering without an error, an 86dp ring spins around the 76dp play
                // button.
                if (buffering.value && !error.value) {
                    CircularProgressIndicator(Modifier.size(86.dp), color = Color.White, strokeWidth = 2.dp)
                }
                // Buffering counts as playing, so the button shows pause and a press toggles
                // playback off; after an error the same button retries instead. The label follows
                // the same three cases.
                CircleIconButton(
                    when {
                        error.value -> Icons.Rounded.Refresh
                        playing.value || buffering.value -> Icons.Rounded.Pause
                        else -> Icons.Rounded.PlayArrow
                    },
                    stringResource(if (error.value) R.string.retry else if (playing.value || buffering.value) R.string.pause else R.string.play),
                    onClick = { if (error.value) RadioController.retry() else RadioController.togglePlay() },
                    size = 76.dp, background = T.accent, focusRequester = playFocus,
                )
            }
            // Mirrors the previous button, with the same dimming rule.
            CircleIconButton(
                Icons.Rounded.SkipNext, stringResource(R.string.next_station),
                tint = if (canSkip) Color.White else Color.White.copy(alpha = 0.35f),
                background = Color.Transparent, size = 56.dp,
                onClick = { RadioController.next() },
            )
        }
        Spacer(Modifier.height(22.dp))

        // The actions are top-aligned, so labels that wrap to two lines do not shift the icons.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The heart's icon, label and tint all follow the favorites list, which is updated by
            // toggleFavorite.
            ActionButton(
                if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                stringResource(if (favorite) R.string.remove_favorite else R.string.add_favorite),
                if (favorite) T.accent else Color.White,
                onClick = { Library.toggleFavorite(station) },
            )
            // Sets the flag owned by NowPlayingScreen, which then draws the sleep dialog.
            ActionButton(Icons.Rounded.Bedtime, sleepLabel(), onClick = { showSleep.value = true })
            // The player closes before the station page is pushed, so the page is not hidden
            // behind the full player.
            ActionButton(
                Icons.Rounded.Info, stringResource(R.string.station_info),
                onClick = { onClose(); Nav.station(station) },
            )
            // Share and the volume slider below are left out on TV.
            if (!Device.isTV()) {
                ActionButton(Icons.Rounded.Share, stringResource(R.string.share), onClick = { shareStation(ctx, station) })
            }
        }

        if (!Device.isTV()) {
            Spacer(Modifier.height(22.dp))
            VolumeSlider(Modifier.widthIn(max = 420.dp).fillMaxWidth())
        }
    }
}

/** A round icon with its label below, for the player's row of actions. */
@Composable
internal fun ActionButton(icon: ImageVector, label: String, tint: Color = Color.White, onClick: () -> Unit) {
    // The fixed 76dp width makes every action the same size; long labels wrap to at most two
    // lines.
    Column(
        Modifier
            .width(76.dp)
            .tvClickable(RoundedCornerShape(12.dp), 1.06f, onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(46.dp).background(T.surface, CircleShape), contentAlignment = Alignment.Center) {
            // The icon has no content description; the label text below names the action.
            Icon(icon, null, Modifier.size(22.dp), tint = tint)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = T.secondary, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The episode's speed; opens the choice of speeds. */
@Composable
internal fun SpeedButton() {
    // The current speed feeds the button's label, and the dropdown's entries receive the same
    // speed state.
    val speed = RadioController.speed.collectAsState()
    var open by remember { mutableStateOf(false) }
    Box {
        ActionButton(Icons.Rounded.Speed, speedLabel(speed.value), onClick = { open = true })
        // The Box anchors the dropdown to the button.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = T.elevated) {
            // One entry per value in SPEEDS; choosing one closes the menu before setting the
            // speed.
            SPEEDS.forEach { v ->
                DropdownMenuItem(text = { SpeedButtonLabel(v, speed)() }, onClick = { open = false; RadioController.setSpeed(v) })
            }
        }
    }
}

/**
 * The episode's time bar: the position and length below a bar to seek with. The thumb follows a
 * drag and seeks when it ends; on TV the D-pad seeks (see [timeBarKeyHandler]).
 */
@Composable
internal fun TimeBar(modifier: Modifier = Modifier) {
    // Position and duration are the units given to formatClock and seekTo; seeking converts a
    // fraction back with the same duration.
    val position by RadioController.position.collectAsState()
    val duration by RadioController.duration.collectAsState()
    // Holds the thumb's fraction while a drag is in progress, and is null otherwise.
    var dragging by remember { mutableStateOf<Float?>(null) }
    var focused by remember { mutableStateOf(false) }
    // A duration of 0 yields 0 instead of dividing by zero. For example, position 30000 of
    // duration 120000 gives 0.25; dragging to 0.5 shows 60000 until the drag ends.
    val fraction = dragging ?: if (duration > 0) position.toFloat() / duration else 0f
    // While dragging, the time labels follow the thumb rather than playback.
    val shown = dragging?.let { (it * duration).toLong() } ?: position
    Column(modifier) {
        // The value is clamped because the position can sit outside 0 to duration, while the
        // Slider expects a value within its range.
        Slider(
            value = fraction.coerceIn(0f, 1f),
            onValueChange = { dragging = it },
            onValueChangeFinished = {
                dragging?.let { RadioController.seekTo((it * duration).toLong()) }
                dragging = null
            },
            enabled = duration > 0,
            colors = SliderDefaults.colors(
                thumbColor = Color.White, activeTrackColor = T.accent, inactiveTrackColor = Color.White.copy(alpha = 0.18f),
            ),
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.hasFocus }
                .then(if (Device.isTV()) Modifier.onKeyEvent(timeBarKeyHandler) else Modifier),
        )
        Row(Modifier.fillMaxWidth()) {
            Text(formatClock(shown), color = T.secondary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // The remaining time is duration minus the shown time, so it counts down during a drag
            // as well.
            Text("-" + formatClock(duration - shown), color = T.secondary, fontSize = 13.sp)
        }
        // The seek hint appears only on TV while the bar holds the focus.
        if (Device.isTV() && focused) {
            Text(
                stringResource(R.string.tv_seek_hint), Modifier.fillMaxWidth(),
                color = T.secondary, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        }
    }
}

/** The music stream's volume, kept in step with changes made elsewhere (see [VolumeObserver]). */
@Composable
internal fun VolumeSlider(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The AudioManager and the stream's maximum are looked up once per composition of the slider.
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val max = remember { audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
    // Volume is kept as a fraction of the maximum; for example, level 5 of 15 starts the slider at
    // about 0.33.
    val volume = remember { mutableFloatStateOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max) }
    // Keyed on Unit, so the observer is registered once when the slider enters composition; the
    // main-looper handler is passed to the observer.
    DisposableEffect(Unit) {
        val observer = VolumeObserver(audio, max, volume, Handler(Looper.getMainLooper()))
        // Registered on the system settings URI with descendants included, so changes beneath that
        // URI are reported too.
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        // DisposableEffect must return a disposable result, and it runs that result when the
        // slider leaves composition.
        ObserverDisposer(context, observer)
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Rounded.VolumeDown, null, tint = T.secondary)
        Slider(
            value = volume.floatValue,
            onValueChange = {
                volume.floatValue = it
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, (it * max).roundToInt(), 0)
            },
            colors = SliderDefaults.colors(
                thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.18f),
            ),
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, tint = T.secondary)
    }
}

/** The sleep button's label: the time left, the end of the episode, or the timer's name. */
@Composable
internal fun sleepLabel(): String {
    // Both flows are read here, so any info section using this label updates when the timer
    // changes.
    val until by RadioController.sleepUntil.collectAsState()
    val endOfEpisode by RadioController.sleepEndOfEpisode.collectAsState()
    val left = sleepLeft(until)
    return when {
        // End of episode takes precedence over a running countdown.
        endOfEpisode -> stringResource(R.string.sleep_end_of_episode_short)
        left != null -> formatClock(left)
        else -> stringResource(R.string.sleep_timer)
    }
}

/** The time left until [until], counting down each second; null without a timer. */
@Composable
private fun sleepLeft(until: Long?): Long? {
    // produceState is keyed on until, so setting, changing or clearing the timer restarts the
    // ticker with the current time.
    val now by produceState(System.currentTimeMillis(), until) {
        // until is fixed for each run, so the loop runs until the key changes or the caller leaves
        // composition; without a timer it does not run at all.
        while (until != null) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Clamped at zero, so a passed deadline shows 0 rather than a negative time; for example,
    // until set 90500 ms ahead shows 90500, then about 1000 less each tick.
    return until?.let { (it - now).coerceAtLeast(0L) }
}

/** Sets the sleep timer off, to minutes, or (for an [episode]) to its end, and shows the time left. */
@Composable
private fun SleepTimerDialog(episode: Boolean, onDismiss: () -> Unit) {
    // The dialog runs its own countdown rather than sharing the button's.
    val until by RadioController.sleepUntil.collectAsState()
    val left = sleepLeft(until)
    // Off sets zero minutes, followed by one entry per value in SLEEP_MINUTES, and end of episode
    // comes last when playing an episode: four options for a station, five for an episode.
    val options = buildList<Pair<String, () -> Unit>> {
        add(stringResource(R.string.sleep_off) to { RadioController.setSleepTimer(0) })
        SLEEP_MINUTES.forEach { m -> add(stringResource(R.string.minutes_n, m) to { RadioController.setSleepTimer(m) }) }
        if (episode) add(stringResource(R.string.sleep_end_of_episode) to { RadioController.setSleepAtEndOfEpisode() })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.sleep_timer), style = heading(20.sp)) },
        text = {
            Column {
                // The time left appears only while a timed countdown is set.
                if (left != null) {
                    Text(stringResource(R.string.time_left, formatClock(left)), color = T.accent, fontSize = 15.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // The first option, Off, takes the initial focus when the dialog opens.
                val first = rememberInitialFocus()
                options.forEachIndexed { i, (label, pick) ->
                    Row(
                        Modifier.fillMaxWidth()
                            .tvClickable(RoundedCornerShape(10.dp), 1.02f, if (i == 0) first else null) { pick(); onDismiss() }
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, Modifier.weight(1f), color = T.text, fontSize = 16.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        containerColor = T.elevated,
    )
}
