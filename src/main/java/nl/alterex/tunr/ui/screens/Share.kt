/*
 * Builds system intents for sharing and opening links. Station and episode sharing each get a
 * deeplink from ShareLinks, put it in plain text in an ACTION_SEND intent and show it through a
 * chooser, while openUrl sends an ACTION_VIEW intent.
 */
package nl.alterex.tunr.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Station

/** Deel dit station via het standaard share-menu. */
fun shareStation(context: Context, s: Station) {
    val url = ShareLinks.station(s.uuid)
    // The string resource gets the display name and the link as its two format arguments.
    val text = context.getString(R.string.share_text, s.displayName, url)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, s.displayName)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // NEW_TASK allows starting from a non-activity context, and runCatching drops any failure to
    // start.
    runCatching { context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Deel deze aflevering: titel + podcastnaam + deeplink. */
fun shareEpisode(context: Context, e: Episode) {
    val url = ShareLinks.episode(e.podcastId, e.id)
    // For example, title "Ep 1" with podcast "Show" gives "Ep 1 · Show" and then the link on its
    // own line; an empty podcast name leaves out the separator.
    val text = "${e.displayTitle}${if (e.podcastName.isNotEmpty()) " · ${e.podcastName}" else ""}\n$url"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, e.displayTitle)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    runCatching { context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Open website/privacy/voorwaarden in een externe app/browser. */
fun openUrl(context: Context, url: String) {
    runCatching {
        // If no installed app handles the URI, the exception is swallowed by runCatching.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
