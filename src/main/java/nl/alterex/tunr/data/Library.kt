/*
 * Keeps favorites, recents, searches, country, region, settings, followed podcasts, episode
 * progress and playback speed in MutableStateFlows, backed by one SharedPreferences file. init
 * loads every value once, and it must run before any other member that touches prefs, because
 * prefs is lateinit. Each mutator first replaces the in-memory value and then writes the whole
 * value back as JSON. Lists keep the newest item first, are deduplicated by id, uuid or text, and
 * are capped. The screenshot helpers change only the flows and never persist.
 */
package nl.alterex.tunr.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Local persistence: favorites, recents, searches, country, settings, followed
 * podcasts, episode progress and playback speed.
 *
 * Values are stored as JSON strings in SharedPreferences and exposed as StateFlow.
 */
object Library {
    /**
     * PREFS and KEY_SETTINGS are public, unlike the other keys, so they are reachable outside this
     * object.
     */
    const val PREFS = "tunr_library"
    private const val KEY_FAVORITES = "favorites"
    private const val KEY_RECENTS = "recents"
    private const val KEY_LAST = "last_station"
    private const val KEY_SEARCHES = "recent_searches"
    private const val KEY_COUNTRY = "country"
    private const val KEY_REGION = "local_region"
    const val KEY_SETTINGS = "settings"
    private const val KEY_PODCASTS = "followed_podcasts"
    private const val KEY_PROGRESS = "episode_progress"
    private const val KEY_MAP_SEARCHES = "map_searches"
    private const val KEY_SPEED = "playback_speed"

    /**
     * Caps apply after the new item is prepended, so the oldest item falls off the end.
     */
    private const val MAX_RECENTS = 30
    private const val MAX_SEARCHES = 8

    /**
     * Any read or write before init throws, because this is not yet assigned.
     */
    private lateinit var prefs: SharedPreferences
    private var initialized = false
    /**
     * Uses the Json instance held by Http on every access, so both use the same configuration.
     */
    private val json get() = Http.json
    private val stationList = ListSerializer(Station.serializer())

    // --- State ---------------------------------------------------------------

    private val _favorites = MutableStateFlow<List<Station>>(emptyList())
    /**
     * Public read-only views; only this object's methods change the values.
     */
    val favorites = _favorites.asStateFlow()

    private val _recents = MutableStateFlow<List<Station>>(emptyList())
    val recents = _recents.asStateFlow()

    private val _searches = MutableStateFlow<List<String>>(emptyList())
    val recentSearches = _searches.asStateFlow()

    private const val MAX_MAP_SEARCHES = 5
    private val _mapSearches = MutableStateFlow<List<MapRecent>>(emptyList())
    val mapSearches = _mapSearches.asStateFlow()

    private val _country = MutableStateFlow<SelectedCountry?>(null)
    val country = _country.asStateFlow()

    private val _region = MutableStateFlow<String?>(null)
    val localRegion = _region.asStateFlow()

    private val _settings = MutableStateFlow(Settings())
    val settings = _settings.asStateFlow()

    fun init(context: Context) {
        // A second call is ignored, so later calls cannot reload state or swap the Context.
        if (initialized) return
        initialized = true
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _favorites.value = read(KEY_FAVORITES, stationList) ?: emptyList()
        _recents.value = read(KEY_RECENTS, stationList) ?: emptyList()
        _searches.value = read(KEY_SEARCHES, ListSerializer(String.serializer())) ?: emptyList()
        _mapSearches.value = read(KEY_MAP_SEARCHES, ListSerializer(MapRecent.serializer())) ?: emptyList()
        _country.value = read(KEY_COUNTRY, SelectedCountry.serializer())
        _region.value = prefs.getString(KEY_REGION, null)
        _settings.value = read(KEY_SETTINGS, Settings.serializer()) ?: Settings()
        _podcasts.value = read(KEY_PODCASTS, ListSerializer(Podcast.serializer())) ?: emptyList()
        // Progress is stored as a list and indexed in memory by episodeId. If two entries share an
        // id, the later one wins.
        _progress.value = (read(KEY_PROGRESS, ListSerializer(EpisodeProgress.serializer())) ?: emptyList())
            .associateBy { it.episodeId }
        // Stored speeds are clamped again on load, so a saved 3.0 is read back as 2.0.
        _speed.value = prefs.getFloat(KEY_SPEED, 1.0f).coerceIn(0.8f, 2.0f)
    }

    /**
     * Returns null when the key is absent or the JSON fails to decode, for example after a format
     * change. Callers then fall back to their defaults instead of crashing.
     */
    private fun <T> read(key: String, ser: kotlinx.serialization.KSerializer<T>): T? {
        val raw = prefs.getString(key, null) ?: return null
        return runCatching { json.decodeFromString(ser, raw) }.getOrNull()
    }

    /**
     * apply() writes to disk asynchronously. The in-memory flow has already changed by the time
     * this is called.
     */
    private fun <T> write(key: String, ser: kotlinx.serialization.KSerializer<T>, value: T) {
        prefs.edit().putString(key, json.encodeToString(ser, value)).apply()
    }

    // --- Favorites -----------------------------------------------------------

    fun isFavorite(uuid: String) = _favorites.value.any { it.uuid == uuid }

    /**
     * Matches on uuid, not equality. A station that is not yet a favorite is prepended, so the
     * newest favorites come first.
     */
    fun toggleFavorite(s: Station) {
        val cur = _favorites.value
        _favorites.value = if (cur.any { it.uuid == s.uuid }) cur.filterNot { it.uuid == s.uuid }
        else listOf(s) + cur
        write(KEY_FAVORITES, stationList, _favorites.value)
    }

    fun removeFavorite(uuid: String) {
        _favorites.value = _favorites.value.filterNot { it.uuid == uuid }
        write(KEY_FAVORITES, stationList, _favorites.value)
    }

    fun clearFavorites() {
        _favorites.value = emptyList()
        write(KEY_FAVORITES, stationList, emptyList())
    }

    /**
     * An empty list returns early without writing. Favorites missing from fresh keep their old
     * data, order is kept, and stations that are only in fresh are not added.
     */
    fun refreshFavorites(fresh: List<Station>) {
        if (fresh.isEmpty()) return
        val byUuid = fresh.associateBy { it.uuid }
        _favorites.value = _favorites.value.map { byUuid[it.uuid] ?: it }
        write(KEY_FAVORITES, stationList, _favorites.value)
    }

    // --- Recents -------------------------------------------------------------

    fun addRecent(s: Station) {
        // Moves the station to the front. For example, [A,B,C] plus B gives [B,A,C], and with 30
        // entries a new station drops the 30th.
        _recents.value = (listOf(s) + _recents.value.filterNot { it.uuid == s.uuid }).take(MAX_RECENTS)
        write(KEY_RECENTS, stationList, _recents.value)
        // The last station is stored under its own key, so getLastStation still works after
        // removeRecent or clearRecents.
        prefs.edit().putString(KEY_LAST, json.encodeToString(Station.serializer(), s)).apply()
    }

    fun removeRecent(uuid: String) {
        _recents.value = _recents.value.filterNot { it.uuid == uuid }
        write(KEY_RECENTS, stationList, _recents.value)
    }

    fun clearRecents() {
        _recents.value = emptyList()
        write(KEY_RECENTS, stationList, emptyList())
    }

    /** The last station played. */
    fun getLastStation(): Station? = read(KEY_LAST, Station.serializer())

    // --- Recent searches -----------------------------------------------------

    fun addSearch(q: String) {
        val t = q.trim()
        // Queries shorter than two characters after trimming are ignored, so " a " is never saved.
        if (t.length < 2) return
        // Deduplication ignores case and keeps the newest spelling, so ["Jazz"] plus "jazz" gives
        // ["jazz"].
        _searches.value = (listOf(t) + _searches.value.filterNot { it.equals(t, ignoreCase = true) })
            .take(MAX_SEARCHES)
        write(KEY_SEARCHES, ListSerializer(String.serializer()), _searches.value)
    }

    fun removeSearch(q: String) {
        // The trimmed query is compared without case, matching how addSearch stores entries.
        _searches.value = _searches.value.filterNot { it.equals(q.trim(), ignoreCase = true) }
        write(KEY_SEARCHES, ListSerializer(String.serializer()), _searches.value)
    }

    fun clearSearches() {
        _searches.value = emptyList()
        write(KEY_SEARCHES, ListSerializer(String.serializer()), emptyList())
    }

    // --- Recent map searches (max 5, deduped on label case-insensitively and country code) -----

    fun addMapSearch(r: MapRecent) {
        // An entry counts as a duplicate only when both the label (any case) and the country code
        // match. The same label with another code is kept.
        _mapSearches.value = (listOf(r) + _mapSearches.value.filterNot {
            it.label.equals(r.label, ignoreCase = true) && it.countryCode == r.countryCode
        }).take(MAX_MAP_SEARCHES)
        write(KEY_MAP_SEARCHES, ListSerializer(MapRecent.serializer()), _mapSearches.value)
    }

    fun clearMapSearches() {
        _mapSearches.value = emptyList()
        write(KEY_MAP_SEARCHES, ListSerializer(MapRecent.serializer()), emptyList())
    }

    // --- Country & local region ---------------------------------------------

    fun setCountry(c: Country) {
        // Uppercasing makes "nl" and "NL" the same selection. The saved region is cleared only
        // when the code really changes.
        val code = c.code.uppercase()
        val sel = SelectedCountry(code, c.name)
        if (_country.value?.code != sel.code) {
            _region.value = null
            prefs.edit().remove(KEY_REGION).apply()
        }
        _country.value = sel
        write(KEY_COUNTRY, SelectedCountry.serializer(), sel)
    }

    /**
     * Changes only the in-memory state: nothing is written, and the code is used as given without
     * uppercasing.
     */
    fun applyScreenshotCountry(code: String, name: String) {
        _country.value = SelectedCountry(code, name)
        _region.value = null
    }

    fun setScreenshotFavorites(list: List<Station>) {
        _favorites.value = list
    }

    /**
     * null deletes the stored key instead of saving an empty value.
     */
    fun setLocalRegion(name: String?) {
        _region.value = name
        prefs.edit().apply {
            if (name == null) remove(KEY_REGION) else putString(KEY_REGION, name)
        }.apply()
    }

    // --- Settings ------------------------------------------------------------

    fun updateSettings(transform: (Settings) -> Settings) {
        _settings.value = transform(_settings.value)
        // Unlike the other writers, this uses commit(), which writes synchronously and blocks
        // until the settings are on disk.
        prefs.edit().putString(KEY_SETTINGS, json.encodeToString(Settings.serializer(), _settings.value)).commit()
    }

    // --- Followed podcasts ---------------------------------------------------

    private val podcastList = ListSerializer(Podcast.serializer())
    private val progressList = ListSerializer(EpisodeProgress.serializer())

    private val _podcasts = MutableStateFlow<List<Podcast>>(emptyList())
    val followedPodcasts = _podcasts.asStateFlow()

    fun isFollowing(podcastId: String) = _podcasts.value.any { it.id == podcastId }

    fun toggleFollow(p: Podcast) {
        val cur = _podcasts.value
        // Same toggle pattern as favorites, keyed by podcast id, with new follows prepended.
        _podcasts.value = if (cur.any { it.id == p.id }) cur.filterNot { it.id == p.id }
        else listOf(p) + cur
        write(KEY_PODCASTS, podcastList, _podcasts.value)
    }

    /** Replace an already-followed podcast with fresh data. */
    fun refreshFollowed(p: Podcast) {
        val cur = _podcasts.value
        // Podcasts that are not followed are ignored, so a refresh can never add a follow.
        if (cur.none { it.id == p.id }) return
        _podcasts.value = cur.map { if (it.id == p.id) p else it }
        write(KEY_PODCASTS, podcastList, _podcasts.value)
    }

    // --- Episode progress (resume) -------------------------------------------

    private val _progress = MutableStateFlow<Map<String, EpisodeProgress>>(emptyMap())
    val progress = _progress.asStateFlow()

    fun progressOf(episodeId: String): EpisodeProgress? = _progress.value[episodeId]

    /**
     * Saves the playback position. Marks finished (and zeroes the position) once
     * within 95% of the duration.
     */
    fun saveProgress(episode: Episode, positionMs: Long, durationMs: Long) {
        // Entries without an id are skipped, since the id is the map key.
        if (episode.id.isEmpty()) return
        // Falls back to the episode's own duration when the player reports none (0 or negative).
        val dur = if (durationMs > 0) durationMs else episode.durationMs
        // For example, with dur 1,000,000 ms, position 950,000 marks the episode finished and
        // stores position 0. With dur 0 it is never finished.
        val finished = dur > 0 && positionMs >= dur * 0.95
        putProgress(
            EpisodeProgress(
                episodeId = episode.id,
                positionMs = if (finished) 0L else positionMs.coerceAtLeast(0L),
                durationMs = dur,
                completed = finished,
                updatedAt = System.currentTimeMillis(),
                // Snapshot of the episode with its text trimmed.
                episode = episode.copy(description = "", shortDescription = episode.summary.take(300)),
            ),
        )
    }

    /** Explicitly mark played/unplayed. */
    fun markFinished(episode: Episode, finished: Boolean) {
        // Keeps a duration recorded earlier by saveProgress, which may be more accurate than the
        // episode metadata.
        val cur = _progress.value[episode.id]
        putProgress(EpisodeProgress(
            episodeId = episode.id,
            positionMs = 0L,
            durationMs = cur?.durationMs ?: episode.durationMs,
            completed = finished,
            updatedAt = System.currentTimeMillis(),
            episode = episode.copy(description = "", shortDescription = episode.summary.take(300)),
        ))
    }

    private fun putProgress(entry: EpisodeProgress) {
        val next = _progress.value.toMutableMap()
        // Replaces any existing entry for the same episode.
        next[entry.episodeId] = entry
        // Cap growth: keep the most recently updated 500 entries.
        val capped = if (next.size > 500)
            // Only past 500 entries: the map is sorted by updatedAt and the oldest one is dropped.
            // Ties in updatedAt can make the choice arbitrary.
            next.values.sortedByDescending { it.updatedAt }.take(500).associateBy { it.episodeId }
        else next
        _progress.value = capped
        // The whole map is re-serialized on every call, so this runs once per saved position.
        write(KEY_PROGRESS, progressList, capped.values.toList())
    }

    /** Episodes with saved progress and remaining time, most recent first — "Continue Listening". */
    fun continueListening(
        map: Map<String, EpisodeProgress> = _progress.value,
        limit: Int = 20,
    ): List<Episode> = map.values
        .filter { it.inProgress && it.episode != null }
        .sortedByDescending { it.updatedAt }
        .take(limit)
        .mapNotNull { it.episode }

    /**
     * New episodes: the latest episode of each followed podcast (capped at 30),
     * fetched concurrently, newest first.
     */
    suspend fun newEpisodes(
        cc: String,
        podcasts: List<Podcast> = _podcasts.value,
    ): List<Episode> =
        coroutineScope {
            // Only the first 30 followed podcasts are queried, each in its own async call. Null
            // results are dropped. If any call throws, coroutineScope cancels the rest and
            // rethrows.
            podcasts.take(30).map { p -> async { PodcastApi.latestEpisode(p, cc) } }
                .awaitAll()
                .filterNotNull()
                .sortedByDescending { it.releaseDate }
        }

    // --- Playback speed (0.8×–2.0×) -----------------

    private val _speed = MutableStateFlow(1.0f)
    val playbackSpeed = _speed.asStateFlow()

    fun setPlaybackSpeed(speed: Float) {
        // Out-of-range values are clamped rather than rejected, so 2.5 becomes 2.0 and 0.5 becomes
        // 0.8.
        _speed.value = speed.coerceIn(0.8f, 2.0f)
        prefs.edit().putFloat(KEY_SPEED, _speed.value).apply()
    }
}
