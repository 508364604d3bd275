/*
 * Exposes playback of one shared MediaController bound to PlaybackService as StateFlows, in two
 * modes that exclude each other: a station stream with its station queue, or an episode with its
 * episode queue and position. Commands go through withController, which runs them at once or holds
 * the latest one until connect finishes building the controller. Player events come back through
 * listener into syncFrom, which picks the mode from the current item's media ID using StationCache
 * and EpisodeCache. play and playEpisode fill those caches before setting items. Separate AppScope
 * coroutines drive the episode seek bar and the timed sleep timer.
 */
package nl.alterex.tunr.player

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import nl.alterex.tunr.AppScope
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.EpisodeCache
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.NowPlaying
import nl.alterex.tunr.data.Station

/**
 * Presents playback to the UI as StateFlow. Combines the native controller's state with
 * our own awareness of the two modes — stream radio and episode playback — both of which
 * flow through the same player.
 */
object RadioController {

    private val _station = MutableStateFlow<Station?>(null)
    val station = _station.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying = _isPlaying.asStateFlow()
    private val _buffering = MutableStateFlow(false)
    val buffering = _buffering.asStateFlow()
    private val _error = MutableStateFlow(false)
    val error = _error.asStateFlow()

    /** Streams: the current track, read from the item's extras. */
    private val _nowPlaying = MutableStateFlow<NowPlaying?>(null)
    val nowPlaying = _nowPlaying.asStateFlow()
    /** Streams: artwork URL for the current track. */
    private val _artwork = MutableStateFlow<String?>(null)
    val artwork = _artwork.asStateFlow()

    /** Streams: the station queue. */
    private val _queue = MutableStateFlow<List<Station>>(emptyList())
    val queue = _queue.asStateFlow()

    /** Wall-clock time (millis) at which the sleep timer pauses playback, or null. */
    private val _sleepUntil = MutableStateFlow<Long?>(null)
    val sleepUntil = _sleepUntil.asStateFlow()

    /** Episodes: the episode currently playing, its queue and live position. */
    private val _episode = MutableStateFlow<Episode?>(null)
    val episode = _episode.asStateFlow()
    private val _episodeQueue = MutableStateFlow<List<Episode>>(emptyList())
    val episodeQueue = _episodeQueue.asStateFlow()
    private val _position = MutableStateFlow(0L)
    val position = _position.asStateFlow()
    private val _duration = MutableStateFlow(0L)
    val duration = _duration.asStateFlow()
    val speed: StateFlow<Float> get() = Library.playbackSpeed

    val hasMedia: Boolean get() = _station.value != null || _episode.value != null
    /**
     * In episode mode only the episode queue counts, so a single episode gives false even though
     * the station queue was cleared.
     */
    val canSkip: Boolean get() = if (_episode.value != null) _episodeQueue.value.size > 1
                                 else _queue.value.size > 1

    /** Sleep timer: pause at the end of the episode that's playing. */
    private val _sleepEndOfEpisode = MutableStateFlow(false)
    val sleepEndOfEpisode = _sleepEndOfEpisode.asStateFlow()

    /**
     * Null until the future built in connect completes; stays null if that build fails.
     */
    private var controller: MediaController? = null
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Holds only one deferred command: a second call before the controller connects replaces the
     * first.
     */
    private var pending: (() -> Unit)? = null
    /**
     * Makes autoplayLastIfWanted act once per process, whatever the settings say.
     */
    private var autoplayChecked = false

    private var pollJob: Job? = null
    private var sleepJob: Job? = null

    private val listener = object : Player.Listener {
        // Every batch of player events resyncs all flows from the player's current state.
        override fun onEvents(player: Player, events: Player.Events) = syncFrom(player)

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            // Prefer the current item's own metadata.
            readNowPlaying(controller?.currentMediaItem?.mediaMetadata ?: mediaMetadata)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Only report an error when it is still there after a short delay.
            AppScope.launch {
                // The check reads the controller's current playerError after the wait, not the
                // captured error, so one that clears within 2.5 seconds never sets the flag.
                delay(2_500)
                val c = controller ?: return@launch
                if (c.playerError != null) {
                    _error.value = true
                    _buffering.value = false
                }
            }
        }

        /** An episode ran out for the sleep timer: stop instead of advancing into the next one. */
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Only AUTO transitions, where the playlist moved on by itself, count; a user skip
            // does not. The player has already moved to the next item, and pausing leaves it
            // there.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && _sleepEndOfEpisode.value) {
                _sleepEndOfEpisode.value = false
                controller?.pause()
            }
        }

        /** The episode that was playing is fully played: off with the sleep timer. */
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) _sleepEndOfEpisode.value = false
        }
    }

    fun connect(context: Context) {
        // A non-null future means a connection is in progress or done; a failed build resets it to
        // null so a later call retries.
        if (future != null) return
        val app = context.applicationContext
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val fut = MediaController.Builder(app, token).buildAsync()
        future = fut
        fut.addListener({
            // If get throws, future is reset and the lambda returns before assigning, so pending
            // stays queued for the next connect.
            controller = runCatching { fut.get() }.getOrNull() ?: run {
                future = null; return@addListener
            }
            controller?.run {
                addListener(listener)
                // Syncing at once fills the flows from whatever the service was already playing
                // before this controller attached.
                syncFrom(this)
            }
            // The deferred command runs after the sync so its own flow updates are not overwritten
            // by the initial state.
            pending?.invoke()
            pending = null
        }, ContextCompat.getMainExecutor(app))
    }

    private fun withController(block: MediaController.() -> Unit) {
        // The block returns Unit, so the elvis branch is taken only when controller is null.
        controller?.block() ?: run { pending = { controller?.block() } }
    }

    /** Start a stream; [queue] holds the upcoming stations for next/previous. */
    fun play(station: Station, queue: List<Station> = listOf(station)) {
        // Example: queue [A, B with empty URL, A, C] and station D gives [A, C]; D is missing, so
        // the list becomes [D, A, C] with index 0.
        val list = queue.filter { it.streamUrl.isNotEmpty() }.distinctBy { it.uuid }
            .let { if (it.any { s -> s.uuid == station.uuid }) it else listOf(station) + it }
        val index = list.indexOfFirst { it.uuid == station.uuid }.coerceAtLeast(0)
        // syncFrom looks stations up by media ID in this cache, so it must be filled before the
        // items reach the player.
        StationCache.putAll(list)

        // A station takes over from episode mode.
        _episode.value = null
        _episodeQueue.value = emptyList()
        _sleepEndOfEpisode.value = false
        stopPolling()
        _station.value = station
        _queue.value = list
        _error.value = false
        _nowPlaying.value = null
        _artwork.value = null
        // Set before the controller reports anything, so the UI shows loading at once.
        _buffering.value = true

        withController {
            setMediaItems(list.map { it.toMediaItem() }, index, 0)
            prepare()
            play()
        }

        // Start with the default sleep timer, if one is set and none is running.
        val defaultSleep = Library.settings.value.defaultSleepMinutes
        // A timer that is already running is kept rather than restarted.
        if (defaultSleep > 0 && _sleepUntil.value == null) setSleepTimer(defaultSleep)
    }

    fun togglePlay() = withController {
        // Buffering with playWhenReady counts as playing, so a tap during loading pauses instead
        // of calling play again.
        when {
            isPlaying -> pause()
            playWhenReady && playbackState == Player.STATE_BUFFERING -> pause()
            else -> {
                // IDLE needs prepare, for example after stop or an error, and ENDED needs a seek
                // to the start before play has any effect.
                if (playbackState == Player.STATE_IDLE) prepare()
                if (playbackState == Player.STATE_ENDED) seekTo(0)
                play()
            }
        }
    }

    fun pause() = withController { pause() }

    /** Restart the current episode or station. */
    fun retry() {
        val ep = _episode.value
        if (ep != null) {
            // Goes back through playEpisode, so playback resumes from the saved progress rather
            // than the live position.
            playEpisode(ep, _episodeQueue.value)
            return
        }
        val st = _station.value ?: return
        play(st, _queue.value)
    }

    fun next() = withController { if (mediaItemCount > 1) seekToNext() }
    fun previous() = withController { if (mediaItemCount > 1) seekToPrevious() }

    /**
     * All flow resets happen inside the block, so without a connected controller they wait with
     * the deferred command.
     */
    fun stop() = withController {
        stop()
        clearMediaItems()
        _station.value = null
        _queue.value = emptyList()
        _episode.value = null
        _episodeQueue.value = emptyList()
        _sleepEndOfEpisode.value = false
        stopPolling()
    }

    // --- Podcast episodes ---

    fun playEpisode(episode: Episode, list: List<Episode> = listOf(episode)) {
        // Same normalisation as play, keyed by episode id and URL.
        val episodes = list.filter { it.url.isNotEmpty() }.distinctBy { it.id }
            .let { if (it.any { e -> e.id == episode.id }) it else listOf(episode) + it }
        val index = episodes.indexOfFirst { it.id == episode.id }.coerceAtLeast(0)
        EpisodeCache.putAll(episodes)

        val progress = Library.progressOf(episode.id)
        // Saved progress is used only while marked in progress; finished or unknown episodes start
        // at zero.
        val resumeAt = if (progress?.inProgress == true) progress.positionMs else 0L

        // Episodes take over from stream mode.
        _station.value = null
        _queue.value = emptyList()
        _nowPlaying.value = null
        _artwork.value = null
        _episode.value = episode
        _episodeQueue.value = episodes
        _error.value = false
        _buffering.value = true
        _position.value = resumeAt
        // Seeds the duration from the episode data until the player reports its own.
        _duration.value = episode.durationMs

        withController {
            setMediaItems(episodes.map { it.toMediaItem() }, index, resumeAt)
            // play never sets the speed, so it is applied on each episode start from the stored
            // value.
            setPlaybackSpeed(Library.playbackSpeed.value)
            prepare()
            play()
        }

        val defaultSleep = Library.settings.value.defaultSleepMinutes
        // An active end-of-episode timer also blocks the default one; play clears that flag, but
        // this method does not.
        if (defaultSleep > 0 && _sleepUntil.value == null && !_sleepEndOfEpisode.value) {
            setSleepTimer(defaultSleep)
        }
    }

    fun seekTo(ms: Long) {
        val d = _duration.value
        // Example: duration 60000 and ms 75000 gives 60000; with unknown duration (0) only
        // negatives are clamped.
        val target = if (d > 0) ms.coerceIn(0, d) else ms.coerceAtLeast(0)
        // Set right away so the seek bar does not jump back before the next poll.
        _position.value = target
        withController { seekTo(target) }
    }

    fun skipBack() = withController {
        seekBack()
        _position.value = currentPosition
    }

    fun skipForward() = withController {
        seekForward()
        _position.value = currentPosition
    }

    fun setSpeed(value: Float) {
        // The speed is stored even in radio mode but only pushed to the player while an episode is
        // loaded.
        Library.setPlaybackSpeed(value)
        if (_episode.value != null) withController {
            setPlaybackSpeed(Library.playbackSpeed.value)
        }
    }

    private fun startPolling() {
        // Keeps a single polling loop.
        if (pollJob?.isActive == true) return
        pollJob = AppScope.launch {
            // Drives the seek bar while an episode plays.
            while (true) {
                val c = controller
                // The loop ends by itself on pause, disconnect or leaving episode mode; syncFrom
                // starts it again when playback resumes.
                if (c == null || !c.isPlaying || _episode.value == null) break
                _position.value = c.currentPosition.coerceAtLeast(0)
                // media3 reports an unknown duration as a negative value, which is skipped here.
                c.duration.takeIf { it > 0 }?.let { _duration.value = it }
                delay(500)
            }
            // Clearing the job lets startPolling launch a new loop later.
            pollJob = null
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /** Pause after [minutes]; zero or less cancels the timer. */
    fun setSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        // Timed and end-of-episode sleep exclude each other: setting either clears the other.
        _sleepEndOfEpisode.value = false
        if (minutes <= 0) {
            _sleepUntil.value = null
            return
        }
        // Example: 15 minutes gives now plus 900000 ms.
        val end = System.currentTimeMillis() + minutes * 60_000L
        _sleepUntil.value = end
        sleepJob = AppScope.launch {
            // The wall clock is checked each second, so the pause lands within about a second of
            // end.
            while (System.currentTimeMillis() < end) delay(1_000)
            pause()
            _sleepUntil.value = null
        }
    }

    /** Stop at the end of the episode that's playing. No effect in radio mode. */
    fun setSleepAtEndOfEpisode() {
        sleepJob?.cancel()
        _sleepUntil.value = null
        // Outside episode mode this stays false, so the call only cancels the timed sleep.
        _sleepEndOfEpisode.value = _episode.value != null
    }

    fun autoplayLastIfWanted() {
        if (autoplayChecked) return
        autoplayChecked = true
        if (!Library.settings.value.autoplayLast) return
        if (_station.value != null) return
        Library.getLastStation()?.let {
            val all = Library.recents.value
            // The recents list becomes the queue; play puts the station first if it is missing
            // there.
            play(it, all.ifEmpty { listOf(it) })
        }
    }

    private fun syncFrom(p: Player) {
        _isPlaying.value = p.isPlaying
        _buffering.value = p.playWhenReady && p.playbackState == Player.STATE_BUFFERING
        if (p.isPlaying) _error.value = false

        // The active mode follows the current item's ID.
        val item = p.currentMediaItem ?: return
        val id = item.mediaId
        val epId = episodeIdOf(id)
        if (epId != null) {
            val episode = EpisodeCache.get(epId)
            // Switching only when the id differs keeps each event from resetting fields; episodes
            // missing from the cache leave the mode unchanged.
            if (episode != null && episode.id != _episode.value?.id) {
                _episode.value = episode
                _station.value = null
                _queue.value = emptyList()
                _nowPlaying.value = null
                _artwork.value = null
                _error.value = false
            }
            // When the flow's queue lacks the current episode, it is rebuilt from the player's
            // items, dropping any not in EpisodeCache.
            if (_episodeQueue.value.none { it.id == epId }) {
                _episodeQueue.value = (0 until p.mediaItemCount)
                    .mapNotNull { EpisodeCache.get(episodeIdOf(p.getMediaItemAt(it).mediaId)) }
            }
            _position.value = p.currentPosition.coerceAtLeast(0)
            val d = p.duration
            // Falls back to the episode's stored duration while the player's is unknown.
            if (d > 0) _duration.value = d else episode?.durationMs?.takeIf { it > 0 }?.let { _duration.value = it }
            if (p.isPlaying) startPolling() else stopPolling()
            return
        }

        // A non-episode item means the player left episode mode.
        if (_episode.value != null) {
            _episode.value = null
            _episodeQueue.value = emptyList()
            stopPolling()
        }

        // Unknown IDs leave the current station as it is.
        StationCache.get(id)?.let {
            if (it.uuid != _station.value?.uuid) {
                _station.value = it
                _nowPlaying.value = null
                _artwork.value = null
                _error.value = false
            }
        }
        // When the current item is already in the queue, only the metadata needs refreshing.
        if (_queue.value.any { it.uuid == id }) {
            readNowPlaying(item.mediaMetadata)
            return
        }
        // Otherwise the queue is rebuilt from the player's items, dropping IDs not in
        // StationCache.
        val ids = (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId }
        _queue.value = ids.mapNotNull { StationCache.get(it) }
        readNowPlaying(item.mediaMetadata)
    }

    /** Read now-playing metadata from the item's extras. */
    private fun readNowPlaying(m: MediaMetadata) {
        // Missing extras clear both the track and the artwork.
        val extras = m.extras ?: run {
            _nowPlaying.value = null
            _artwork.value = null
            return
        }
        // A track is shown only when a title exists; the artist may be null.
        _nowPlaying.value = extras.getString(Extras.NP_TITLE)?.let {
            NowPlaying(extras.getString(Extras.NP_ARTIST), it)
        }
        _artwork.value = extras.getString(Extras.NP_ART)
    }
}
