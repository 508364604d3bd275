package nl.alterex.tunr.ui.screens

import android.net.Uri

/**
 * Deeplinks voor delen, met de webapp (`/web/`) als basis:
 *   station:  /web/#/station/<uuid>
 *   podcast:  /web/#/podcast/<id>
 *   episode:  /web/#/episode/<podcastId>/<episodeId>
 */
object ShareLinks {
    private fun web(route: String) = "https://radioapp.example/web/#/$route"
    /**
     * Each id is percent-encoded so a slash or '#' in it cannot split or cut the route.
     */
    private fun enc(s: String) = Uri.encode(s)

    fun station(uuid: String) = web("station/${enc(uuid)}")
    fun podcast(id: String) = web("podcast/${enc(id)}")
    fun episode(podcastId: String, episodeId: String) = web("episode/${enc(podcastId)}/${enc(episodeId)}")
}
