/*
 * Builds the Media3 items the player and browse tree use from podcast episodes, stations and
 * folder ids. Each item builder first hands its source object to EpisodeCache or StationCache,
 * then packs an extras Bundle under the Extras keys, builds the metadata, and sets the media id,
 * uri, the HLS mime type when needed, and request metadata. Episode ids carry EPISODE_PREFIX while
 * station ids are bare uuids, so isEpisodeId and episodeIdOf can tell the two apart.
 */
package nl.alterex.tunr.player

import android.net.Uri
import android.os.Bundle

import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes

import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.EpisodeCache
import nl.alterex.tunr.data.LogoSources
import nl.alterex.tunr.data.Station

/** Marks podcast episode media-item ids, vs. bare station uuids. */
const val EPISODE_PREFIX = "ep:"

/**
 * A null id gives false, so "ep:42" is true while "abc" and null are false.
 */
fun String?.isEpisodeId(): Boolean = this?.startsWith(EPISODE_PREFIX) == true

/**
 * Returns null for null or unprefixed ids; "ep:42" gives "42".
 */
fun episodeIdOf(mediaId: String?): String? =
    mediaId?.takeIf { it.startsWith(EPISODE_PREFIX) }?.removePrefix(EPISODE_PREFIX)

/** A playable episode item, its media id prefixed with [EPISODE_PREFIX]. */
fun Episode.toMediaItem(): MediaItem {
    EpisodeCache.put(this)
    val extras =
        Bundle().apply {
            putLong(Extras.DURATION_MS, this@toMediaItem.durationMs)
            putString(Extras.PODCAST_ID, this@toMediaItem.podcastId)
        }
    // The artwork uri is set only when the trimmed art starts with "http"; anything else leaves it
    // null.
    val metadata =
        MediaMetadata.Builder()
            .setTitle(displayTitle)
            .setDisplayTitle(displayTitle)
            .setArtist(podcastName)
            .setAlbumTitle(podcastName)
            .setSubtitle(podcastName)
            .setArtworkUri(art.trim().takeIf { it.startsWith("http") }?.let(Uri::parse))
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
            .setExtras(extras)
            .build()
    val itemBuilder =
        MediaItem.Builder()
            .setMediaId(EPISODE_PREFIX + id)
            .setUri(url)
    // HLS is detected by ".m3u8" anywhere in the url, ignoring case, so ".../live.M3U8?token=1"
    // matches.
    if (url.contains(".m3u8", ignoreCase = true)) {
        itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
    }
    // Request metadata repeats the playback url as its media uri.
    return itemBuilder
        .setRequestMetadata(
            MediaItem.RequestMetadata.Builder()
                .setMediaUri(url.toUri())
                .build(),
        )
        .setMediaMetadata(metadata)
        .build()
}

/**
 * Builds a playable media item for a station: uri for the player, [Extras]-stamped
 * metadata for the now-playing UI, and the HLS mime type for HLS streams.
 */
fun Station.toMediaItem(): MediaItem {
    StationCache.put(this)
    val extras =
        Bundle().apply {
            // ALT_URL is stored only when the trimmed url is non-empty and differs from streamUrl;
            // a url equal to the stream url adds no key.
            this@toMediaItem.url.trim().let { api ->
                if (api.isNotEmpty() && api != this@toMediaItem.streamUrl) {
                    putString(Extras.ALT_URL, api)
                }
            }
            putString(Extras.STATION_ART, this@toMediaItem.favicon)
            putString(Extras.GENRES, this@toMediaItem.genresLine)
        }
    // When genresLine is empty, the artist line falls back to placeLine().
    val metadata =
        MediaMetadata.Builder()
            .setTitle(displayName)
            .setDisplayTitle(displayName)
            .setArtist(genresLine.ifEmpty { placeLine() })
            .setSubtitle(placeLine())
            .setStation(displayName)
            .setArtworkUri(LogoSources.best(this)?.let(Uri::parse))
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            .setExtras(extras)
            .build()
    // The bare uuid, without EPISODE_PREFIX, is what makes RadioPlayer treat this item as a
    // station and wrap around the queue.
    val itemBuilder =
        MediaItem.Builder()
            .setMediaId(uuid)
            .setUri(streamUrl)
    if (isHls) {
        itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
    }
    return itemBuilder
        .setRequestMetadata(
            MediaItem.RequestMetadata.Builder()
                .setMediaUri(streamUrl.toUri())
                .build(),
        )
        .setMediaMetadata(metadata)
        .build()
}

/** A browsable, non-playable folder node. */
fun folderItem(id: String, title: String, mediaType: Int = MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS): MediaItem =
    MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(mediaType)
                .build(),
        )
        .build()
