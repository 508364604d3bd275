package nl.alterex.tunr.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Podcast

/** List row for a podcast. Tapping opens it by default, long-pressing opens the context menu. */
@Composable
fun PodcastRow(
    podcast: Podcast,
    modifier: Modifier = Modifier,
    count: Int? = null,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit = { Nav.podcast(podcast) },
) {
    val followed by Library.followedPodcasts.collectAsState()
    // Following is matched by id, so a followed copy that is a different object with the same id
    // still shows the heart.
    val isFollowed = followed.any { it.id == podcast.id }
    var menuOpen by remember { mutableStateOf(false) }

    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier
            .fillMaxWidth()
            .tvClickable(
                shape = shape, scale = 1.03f, focusRequester = focusRequester,
                onLongClick = { menuOpen = true }, onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The menu sits inside the row so the long press only flips menuOpen; dismissing resets it
        // so the next long press opens it again.
        PodcastMenu(podcast, menuOpen) { menuOpen = false }
        // The rank column appears only when a count is given, and its fixed 34dp width keeps
        // titles aligned across numbered rows.
        if (count != null) {
            Text(
                count.toString(), style = heading(16.sp, T.secondary),
                modifier = Modifier.width(34.dp), textAlign = TextAlign.Center,
            )
        }
        PodcastArt(podcast.artwork, podcast.displayName, Modifier.size(if (Device.isTV()) 64.dp else 56.dp), 10.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the text take the leftover width, so the heart and arrow stay visible and
        // long titles ellipsize instead.
        Column(Modifier.weight(1f)) {
            Text(podcast.displayName, fontWeight = FontWeight.Bold, color = T.text,
                fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Artist and genre that are blank are dropped and an identical pair collapses to one,
            // so "Band" and "Band" show once and "Band" with a blank genre shows no stray " · "
            // separator.
            val details = listOf(podcast.artist, podcast.genre)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" · ")
            Text(details, fontSize = 13.sp, color = T.secondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (isFollowed) {
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Rounded.Favorite, stringResource(R.string.following),
                Modifier.size(16.dp), tint = T.accent)
        }
        Spacer(Modifier.width(4.dp))
        // The arrow is decorative, so it has no content description; the row's click already
        // announces the action.
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = T.secondary)
    }
}
