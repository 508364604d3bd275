package nl.alterex.tunr.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import nl.alterex.tunr.Brand
import nl.alterex.tunr.LocaleHelper
import nl.alterex.tunr.MainActivity
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Artwork
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.EpisodeCache
import nl.alterex.tunr.data.GENRE_TAGS
import nl.alterex.tunr.data.Http
import nl.alterex.tunr.data.IconMap
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.LogoSources
import nl.alterex.tunr.data.NowPlaying
import nl.alterex.tunr.data.Podcast
import nl.alterex.tunr.data.PodcastApi
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.data.Stats
import nl.alterex.tunr.data.localizedCountryName

/**
 * The Media3 playback service — plays radio streams in the background, exposes them to
 * Android Auto (the root/browse tree comes from [LibraryCallback.onGetChildren]) and to the media
 * notification (the [MediaSession]).
 */
class PlaybackService : MediaLibraryService() {

    private lateinit var exo: ExoPlayer
    private var session: MediaLibrarySession? = null
    /**
     * Main.immediate keeps coroutine work on the main thread, where the player, caches and maps
     * here are used without locks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Wrap with the persisted app-language locale so notification/Auto strings match. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        Library.init(this)
        RadioBrowser.init(this)
        PodcastApi.init(this)

        // Setting "Icy-MetaData: 1" on every request makes ICY-capable servers embed titles, which
        // arrive as IcyInfo in onMetadata.
        val dataSourceFactory = OkHttpDataSource.Factory(Http.client)
            .setUserAgent(Brand.userAgent)
            // Ask servers to interleave ICY metadata into the stream.
            .setDefaultRequestProperties(mapOf("Icy-MetaData" to "1"))

        exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            // Podcast skip buttons: 15 s back / 30 s forward in the notification/Android
            // Auto transport controls.
            .setSeekBackIncrementMs(SEEK_BACK_MS)
            .setSeekForwardIncrementMs(SEEK_FORWARD_MS)
            .build()
            .also {
                it.addListener(listener)
            }

        val sessionActivity = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // RadioPlayer wraps the ExoPlayer instance; onDestroy releases it through session.player.
        session = MediaLibrarySession.Builder(this, RadioPlayer(exo), LibraryCallback())
            .setSessionActivity(sessionActivity)
            .setBitmapLoader(LogoBitmapLoader(this))
            .build()
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Android Auto connecting marks the car as used.
            if (browser.packageName == Stats.ANDROID_AUTO_PACKAGE) {
                Stats.markAndroidAutoUsed(this@PlaybackService)
            }
            val root = folderItem(ROOT, getString(R.string.app_name), MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
            return Futures.immediateFuture(LibraryResult.ofItem(root, params))
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val ep = episodeIdOf(mediaId)?.let(EpisodeCache::get)
            if (ep != null) return Futures.immediateFuture(LibraryResult.ofItem(ep.toMediaItem(), null))
            val station = StationCache.get(mediaId)
            return Futures.immediateFuture(
                if (station != null) LibraryResult.ofItem(station.toMediaItem(), null)
                else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
            )
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            // Runs on the main-scoped coroutine, so the shared caches and maps are touched from
            // one thread only.
            scope.launch {
                // Any exception in building the list becomes an empty page, so a network failure
                // never leaves the browser waiting on an unset future.
                val items = runCatching { children(parentId) }.getOrDefault(emptyList())
                future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
            }
            return future
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>
        ): ListenableFuture<List<MediaItem>> {
            val future = SettableFuture.create<List<MediaItem>>()
            scope.launch {
                // Items may arrive with only a station uuid (e.g. from a voice search).
                // Unknown stations get fetched in bulk so resolve() can build them;
                // failures fall through.
                val unknown = mediaItems
                    .map { it.mediaId }
                    .filter { it.isNotEmpty() && !it.isEpisodeId() && it.contains(':').not()
                        && StationCache.get(it) == null }
                // A failed bulk fetch is swallowed; those items then resolve only if they carry
                // their own URI, otherwise resolve() drops them.
                if (unknown.isNotEmpty()) runCatching { StationCache.putAll(RadioBrowser.byUuids(unknown)) }
                future.set(mediaItems.mapNotNull { resolve(it) }.toMutableList())
            }
            return future
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // A single selection from the Android Auto menu collapses the player queue
            // to that one item. Expand it to the list it was picked from so skip
            // Forward/Back steps through it.
            // Safety: (1) only when the item is one *we* built and emitted (the lists
            // below are keyed by mediaId), so a voice-search / external request with an
            // unknown id can never expand; (2) never for a request coming from this app's
            // own UI.
            val incoming = mediaItems.singleOrNull()
            val fromOurselves = controller.packageName == packageName
            val ourEpisodes = incoming?.let { lastEpisodeLists[it.mediaId] }
            val ourList = incoming?.let { lastLists[it.mediaId] }
            var expanded = mediaItems
            var targetIndex = startIndex
            when {
                // Episode lists are checked before station lists; only one of the two maps can
                // hold a given mediaId because episode ids carry the "ep:" prefix and station keys
                // are bare uuids.
                incoming != null && ourEpisodes != null && !fromOurselves -> {
                    expanded = ourEpisodes.map { it.toMediaItem() }.toMutableList()
                    // Episode ids in the list are "ep:"-prefixed, so the match builds the same
                    // form; a miss falls back to the first item instead of -1.
                    targetIndex = ourEpisodes.indexOfFirst { EPISODE_PREFIX + it.id == incoming.mediaId }.coerceAtLeast(0)
                }
                incoming != null && ourList != null && !fromOurselves -> {
                    expanded = ourList.map { it.toMediaItem() }.toMutableList()
                    targetIndex = ourList.indexOfFirst { it.uuid == incoming.mediaId }.coerceAtLeast(0)
                }
            }
            val result = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
            // Expansion happens before resolution so every sibling goes through the same uuid
            // bulk-fetch and resolve path as a direct request.
            val added = onAddMediaItems(mediaSession, controller, expanded)
            added.addListener({
                // A failed or cancelled lookup yields an empty list, which maps to C.INDEX_UNSET
                // rather than an out-of-range index.
                val items = runCatching { added.get() }.getOrDefault(ArrayList())
                val idx = if (items.isEmpty()) C.INDEX_UNSET
                          else targetIndex.coerceIn(0, items.size - 1)
                val pos = when {
                    // The start position is kept only for a single episode item passed through
                    // unchanged; an expanded list, a station, an empty result or a non-positive
                    // position all start at the item's default.
                    idx < 0 ||
                    !items.getOrNull(idx)?.mediaId.isEpisodeId() ||
                    expanded !== mediaItems ||
                    startPositionMs <= 0
                        -> C.TIME_UNSET
                    else -> startPositionMs
                }
                result.set(MediaSession.MediaItemsWithStartPosition(items, idx, pos))
            }, { it.run() })
            return result
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    // Swiping the app away stops the service unless the player has items and is set to play.
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        // Keeps the service alive in the background only when it would actually be playing;
        // otherwise swiping the app away ends it.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Progress is saved before the scope is cancelled and the player released, while the
        // position can still be read.
        saveEpisodeProgress()
        scope.cancel()
        session?.run {
            // The player is released before the session, the session only wraps it.
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    /** The station last credited (recents + click), so a repeated transition doesn't count twice. */
    private var lastCounted: String? = null
    private val lastLists = java.util.HashMap<String, List<Station>>()

    // --- Episode progress tracking ---
    private var lastEpisode: Episode? = null
    private var lastEpisodePos: Long = 0L
    private var lastEpisodeDur: Long = 0L
    private var progressJob: Job? = null
    private val lastEpisodeLists = java.util.HashMap<String, List<Episode>>()
    private var seekButtonsShown = false

    private val listener = object : Player.Listener {

        override fun onPlaybackStateChanged(playbackState: Int) {
            // An emptied player forgets the credited station; an ended episode is marked finished.
            if (playbackState == Player.STATE_IDLE && exo.mediaItemCount == 0) lastCounted = null
            if (playbackState == Player.STATE_ENDED) {
                // Marking happens before lastEpisode is cleared, so the finished episode is not
                // also saved as mere progress on the next transition.
                currentEpisode()?.let { Library.markFinished(it, true) }
                lastEpisode = null
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) startProgressTicker()
            else {
                progressJob?.cancel()
                saveEpisodeProgress()
            }
        }

        // Episode bookkeeping first, then a newly started station is credited once
        // (recents + click count).
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            onEpisodeTransition(mediaItem, reason)
            val id = mediaItem?.mediaId ?: return
            lastIcy = null // fresh item, also the same station chosen again — forget the previous cue title
            // Metadata-only replacements re-fire transitions with the same id; this guard keeps
            // recents and the click count to one per station start.
            if (id == lastCounted) return
            lastCounted = id
            val station = StationCache.get(id) ?: return
            Library.addRecent(station)
            scope.launch(Dispatchers.IO) { RadioBrowser.click(station.uuid) }
        }

        /** In-band ICY stream metadata — the "now playing" source.
         *  [onIcyTitle] ignores podcast items. */
        override fun onMetadata(metadata: Metadata) {
            for (i in 0 until metadata.length()) {
                val entry = metadata[i]
                if (entry is IcyInfo) onIcyTitle(entry.title)
            }
        }

        // A seek while paused is saved at once, as the ticker saves none then.
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK && oldPosition.mediaItemIndex == newPosition.mediaItemIndex && !exo.isPlaying) saveEpisodeProgress()
        }

        // On a stream error, switch a station once to its alt_url, if it has one.
        override fun onPlayerError(error: PlaybackException) {
            val index = exo.currentMediaItemIndex
            val item = exo.currentMediaItem ?: return
            if (item.mediaId.isEpisodeId()) return // episodes are not retried here
            val alt = item.mediaMetadata.extras?.getString(Extras.ALT_URL)
            // HashSet.add returns false for an id already present, which limits each station to
            // one alt_url switch for the service's lifetime.
            if (alt.isNullOrEmpty() || !retried.add(item.mediaId)) return
            // HLS is detected by URL text only; any other alt_url gets a null MIME type so the
            // media source factory infers it.
            val m3u8 = alt.contains(".m3u8", ignoreCase = true)
            exo.replaceMediaItem(
                index,
                item.buildUpon().setUri(alt)
                    .setMimeType(if (m3u8) "application/x-mpegURL" else null)
                    .build()
            )
            // A player error leaves the player idle, so it must be prepared again before play
            // resumes.
            exo.prepare(); exo.play()
        }
    }

    /** Last ICY title seen, so repeats are ignored. */
    private var lastIcy: String? = null

    private fun onIcyTitle(raw: String?) {
        // Repeated identical titles, including repeated nulls, do nothing; a newly set item clears
        // lastIcy so its first cue always applies.
        if (raw == lastIcy) return
        lastIcy = raw
        val item = exo.currentMediaItem ?: return
        if (item.mediaId.isEpisodeId()) return
        // Station + its name: the cached station, else the item's own metadata.
        val station = StationCache.get(item.mediaId)
        val stationName = station?.displayName
            ?: item.mediaMetadata.station?.toString().orEmpty()
        val np = NowPlaying.parse(raw)
            ?.takeUnless { it.line.equals(stationName, ignoreCase = true) } // cues that only repeat the station name
        val mediaId = item.mediaId
        updateNowPlaying(mediaId, station, np, art = null)
        // Title changed → look up cover art; apply only if we're still on
        // this song when it comes back.
        if (np != null) {
            scope.launch {
                val art = Artwork.lookup(np) ?: return@launch
                // Comparing with lastIcy drops artwork that arrives after the title has moved on;
                // updateNowPlaying additionally drops it if the item changed.
                if (lastIcy == raw) updateNowPlaying(mediaId, station, np, art)
            }
        }
    }

    /**
     * Rebuilds the CURRENT item's metadata from the station, layering "now playing" when
     * [np] is known. Called with [art] = null on a title change (station logo
     * immediately) and again with [art] once cover art resolves. A result for a
     * mediaId that is no longer current is dropped. Called from the
     * main thread only — from [Player.Listener.onMetadata] and the artwork coroutine, both main-scoped.
     */
    private fun updateNowPlaying(mediaId: String, station: Station?, np: NowPlaying?, art: String?) {
        val index = exo.currentMediaItemIndex
        val item = exo.currentMediaItem ?: return
        if (item.mediaId != mediaId) return // station (or episode) changed under our feet
        val old = item.mediaMetadata
        // Rebuild extras: the tunr.np_* keys are owned by the service; everything else is copied through.
        val extras = Bundle(old.extras ?: Bundle()).apply {
            remove(Extras.NP_ARTIST); remove(Extras.NP_TITLE); remove(Extras.NP_ART)
            if (np != null) {
                np.artist?.let { putString(Extras.NP_ARTIST, it) }
                putString(Extras.NP_TITLE, np.title)
            }
            if (art != null) putString(Extras.NP_ART, art)
        }
        val name = station?.displayName ?: old.station?.toString() ?: old.title?.toString().orEmpty()
        val logo = station?.let { LogoSources.best(it) }
        val updated = old.buildUpon()
            // No "now playing" yet → show the station name as the title.
            .setTitle(np?.line ?: name)
            .setArtist(when {
                np != null -> name
                station != null -> station.genresLine?.takeIf { it.isNotEmpty() } ?: old.artist
                else -> old.artist
            })
            .setArtworkUri((art ?: logo)?.let(Uri::parse))
            .setExtras(extras)
            .build()
        // Replacing the item with the same mediaId updates metadata in place;
        // onMediaItemTransition then sees an id equal to lastCounted and does not credit the
        // station again.
        exo.replaceMediaItem(index, item.buildUpon().setMediaMetadata(updated).build())
    }

    // --- Episode progress helpers ---
    /** The playing episode, if the current item is one. */
    private fun currentEpisode(): Episode? =
        episodeIdOf(exo.currentMediaItem?.mediaId)?.let(EpisodeCache::get)

    /** Ticks once a second while playing; an episode's progress is saved every 10 s. */
    private fun startProgressTicker() {
        progressJob?.cancel()
        progressJob = scope.launch {
            var ticks = 0
            while (isActive) {
                val ep = currentEpisode()
                if (ep != null) {
                    lastEpisode = ep
                    lastEpisodePos = exo.currentPosition
                    // A non-positive duration (unknown, reported as C.TIME_UNSET) falls back to
                    // the episode's stored duration.
                    lastEpisodeDur = exo.duration.takeIf { it > 0 } ?: ep.durationMs
                    // With one-second ticks, ticks % 10 saves every tenth tick, about every 10 s;
                    // the in-memory position updates every tick for transition saves.
                    if (++ticks % 10 == 0) Library.saveProgress(ep, lastEpisodePos, lastEpisodeDur)
                }
                delay(1000)
            }
        }
    }

    private fun saveEpisodeProgress() {
        val ep = currentEpisode() ?: return
        val dur = exo.duration.takeIf { it > 0 } ?: ep.durationMs
        Library.saveProgress(ep, exo.currentPosition, dur)
        // Keeps the fields in step with the saved values so a following transition saves the same
        // position.
        lastEpisode = ep; lastEpisodePos = exo.currentPosition; lastEpisodeDur = dur
    }

    /** Custom skip buttons appear only while an episode plays. */
    private fun updateSeekButtons(show: Boolean) {
        // Skipping unchanged states avoids resending the custom layout on every transition.
        if (show == seekButtonsShown) return
        seekButtonsShown = show
        val buttons = if (!show) emptyList() else listOf(
            CommandButton.Builder()
                .setDisplayName(getString(R.string.skip_back_15))
                .setIconResId(R.drawable.ic_seek_back)
                .setPlayerCommand(Player.COMMAND_SEEK_BACK)
                .build(),
            CommandButton.Builder()
                .setDisplayName(getString(R.string.skip_forward_30))
                .setIconResId(R.drawable.ic_seek_forward)
                .setPlayerCommand(Player.COMMAND_SEEK_FORWARD)
                .build()
        )
        session?.setCustomLayout(ImmutableList.copyOf(buttons))
    }

    private fun onEpisodeTransition(item: MediaItem?, reason: Int) {
        val prev = lastEpisode
        val nowEp = episodeIdOf(item?.mediaId)
        // Persist the episode we're leaving (it finished, was skipped, or a station started).
        if (prev != null && prev.id != nowEp) {
            // An automatic transition means the previous episode played to its end; any other
            // reason keeps its last known position.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) Library.markFinished(prev, true)
            else Library.saveProgress(prev, lastEpisodePos, lastEpisodeDur)
        }
        // Speed: podcasts honor the user's rate; stations reset to 1x. Set BEFORE
        // early-returning for stations, so a station never keeps an episode's rate.
        updateSeekButtons(nowEp != null)
        val rate = if (nowEp != null) Library.playbackSpeed.value else 1f
        // Speed is only set when it differs, avoiding a redundant parameter change on every
        // transition.
        if (exo.playbackParameters.speed != rate) exo.setPlaybackSpeed(rate)
        if (nowEp == null) { lastEpisode = null; return }
        val ep = EpisodeCache.get(nowEp) ?: run { lastEpisode = null; return }
        // A transition back to the same episode, such as a metadata replacement, must not reset
        // its progress or seek.
        if (prev?.id == nowEp) return // same episode

        lastEpisode = ep
        lastEpisodePos = exo.currentPosition
        lastEpisodeDur = ep.durationMs
        // Resume from the saved position if we have one (and playback is still near the start).
        val resume = Library.progressOf(ep.id)
        // Resuming only within the first 2 s avoids jumping back over a position the player
        // already reached, such as after a seek.
        if (resume != null && resume.inProgress && exo.currentPosition < 2_000L) {
            exo.seekTo(resume.positionMs)
            lastEpisodePos = resume.positionMs
        }
    }

    /** Station ids already switched to their alt_url — one retry each. */
    private val retried = java.util.HashSet<String>()

    /**
     * Turns a requested item into a playable one: a cached episode or station, else the
     * item itself with its request or local URI; null when it has neither.
     */
    private fun resolve(item: MediaItem): MediaItem? {
        episodeIdOf(item.mediaId)?.let { eid ->
            EpisodeCache.get(eid)?.let { return it.toMediaItem() }
        }
        StationCache.get(item.mediaId)?.let { return it.toMediaItem() }
        // An item with neither a request URI nor a local URI is unplayable and is dropped.
        val uri = item.requestMetadata.mediaUri ?: item.localConfiguration?.uri ?: return null
        return item.buildUpon().setUri(uri).build()
    }

    /**
     * Builds the browse tree on demand. Popular and genre stations are fetched live;
     * favorites and recents come from the library.
     */
    private suspend fun children(parentId: String): List<MediaItem> {
        val selectedCountry = Library.country.value?.code
            ?: LocaleHelper.deviceCountry().ifEmpty { "NL" }

        if (parentId == ROOT) {
            return listOf(
                folderItem(FAVORITES, getString(R.string.tab_favorites)),
                folderItem(RECENTS, getString(R.string.recent)),
                folderItem(POPULAR, getString(R.string.popular_in, localizedCountryName(selectedCountry))),
                folderItem(GENRES, getString(R.string.genres), MediaMetadata.MEDIA_TYPE_FOLDER_GENRES),
                folderItem(PODCASTS, getString(R.string.podcasts), MediaMetadata.MEDIA_TYPE_FOLDER_PODCASTS)
            )
        }

        // --- Podcasts: shows → episodes. "pod:" ids contain ':', so onAddMediaItems
        // never looks them up as stations. ---
        if (parentId == PODCASTS) return Library.followedPodcasts.value.map { podcastFolder(it) }
        if (parentId.startsWith(PODCAST_PREFIX)) {
            val collectionId = parentId.removePrefix(PODCAST_PREFIX)
            // Up to 50 episodes; the list is remembered per episode for queue expansion.
            val episodes = PodcastApi.lookup(collectionId, selectedCountry)?.second.orEmpty().take(50)
            // Every episode id maps to the same list, so picking any one expands the queue to all
            // of them.
            episodes.forEach { lastEpisodeLists[EPISODE_PREFIX + it.id] = episodes }
            return episodes.map { it.toMediaItem() }
        }

        // --- Radio: flat lists ---
        val stations: List<Station> = when {
            parentId == FAVORITES -> Library.favorites.value
            parentId == RECENTS -> Library.recents.value
            parentId == POPULAR -> RadioBrowser.popular(selectedCountry, 40)
            parentId == GENRES -> {
                return GENRE_TAGS.map { tag ->
                    folderItem(GENRE_PREFIX + tag, getString(genreLabel(tag)), MediaMetadata.MEDIA_TYPE_GENRE)
                }
            }
            parentId.startsWith(GENRE_PREFIX) -> RadioBrowser.byTag(parentId.removePrefix(GENRE_PREFIX), selectedCountry, 40)
            else -> emptyList()
        }
        // Each station uuid maps to the list it was shown in; a station in several lists keeps the
        // most recently browsed one.
        stations.forEach { lastLists[it.uuid] = stations } // nav cache for setMediaItems expansion
        runCatching { IconMap.ensureFor(stations) } // a failure doesn't block the list
        return stations.map { it.toMediaItem() }
    }

    private fun podcastFolder(p: Podcast): MediaItem = MediaItem.Builder()
        .setMediaId(PODCAST_PREFIX + p.id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(p.displayName)
                .setArtist(p.artist)
                .setSubtitle(p.artist)
                .setArtworkUri(p.artwork.takeIf { it.startsWith("http") }?.let(Uri::parse))
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST)
                .build()
        )
        .build()

    companion object {
        // Node ids for the Android Auto browse tree.
        const val ROOT = "root"
        const val FAVORITES = "favorites"
        const val RECENTS = "recents"
        const val POPULAR = "popular"
        const val GENRES = "genres"
        const val GENRE_PREFIX = "genre:"
        const val PODCASTS = "podcasts"
        const val PODCAST_PREFIX = "pod:"

        const val SEEK_BACK_MS = 15_000L
        const val SEEK_FORWARD_MS = 30_000L

        /** RadioBrowser tag → display label (stable tag strings, translated labels). */
        fun genreLabel(tag: String): Int = when (tag) {
            "pop" -> R.string.genre_pop
            "rock" -> R.string.genre_rock
            "jazz" -> R.string.genre_jazz
            "classical" -> R.string.genre_classical
            "oldies" -> R.string.genre_oldies
            "news" -> R.string.genre_news
            "talk" -> R.string.genre_talk
            "christian" -> R.string.genre_christian
            "dance" -> R.string.genre_dance
            "hiphop" -> R.string.genre_hiphop
            "ambient" -> R.string.genre_ambient
            "country" -> R.string.genre_country
            "sports" -> R.string.genre_sports
            "hits" -> R.string.genre_hits
            else -> R.string.genre_other
        }
    }
}
