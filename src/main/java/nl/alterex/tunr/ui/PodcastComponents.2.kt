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
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Podcast

/** A square podcast cover tile with its title below. Follow state is read from Library. */
@Composable
fun PodcastCard(
    podcast: Podcast,
    modifier: Modifier = Modifier,
    width: Dp = Dims.cardWidth,
    /** Shown as a badge in the top-left corner of the cover. */
    count: Int? = null,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit = { Nav.podcast(podcast) },
) {
    // Recomposes whenever the followed list changes; a podcast counts as followed by id match, not
    // object equality.
    val following by Library.followedPodcasts.collectAsState()
    val isFollowing = following.any { it.id == podcast.id }
    val menuOpen = remember { mutableStateOf(false) }
    // Passing Dp.Unspecified as width makes the card fill its parent instead of taking a fixed
    // width.
    Column(
        (if (width == Dp.Unspecified) modifier.fillMaxWidth() else modifier.width(width)),
    ) {
        val cardShape = RoundedCornerShape(Dims.cardRadius)
        // The 1:1 aspect ratio keeps the cover square at any card width, and the same rounded
        // shape is given to the click and focus highlight.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .tvClickable(
                    cardShape,
                    focusRequester = focusRequester,
                    onLongClick = { menuOpen.value = true },
                    onClick = onClick,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The menu opens on long press and closes through its dismiss callback; it is declared
            // inside the cover box so it anchors to the tile.
            PodcastMenu(podcast, menuOpen.value) { menuOpen.value = false }
            // Drawn after the menu but before the heart and badge, so those two overlays paint on
            // top of the artwork.
            PodcastArt(podcast.artwork, podcast.displayName, Modifier.fillMaxSize(), Dims.cardRadius)
            if (isFollowing) {
                // The heart is drawn slightly larger on TV.
                Icon(
                    Icons.Rounded.Favorite, stringResource(R.string.following),
                    Modifier.align(Alignment.BottomEnd).padding(8.dp)
                        .clip(CircleShape).background(T.accent)
                        .padding(5.dp).size(if (Device.isTV) 16.dp else 14.dp),
                    Color.White,
                )
            }
            // A null count hides the badge entirely, while zero is still shown as "0".
            if (count != null) {
                Text(
                    count.toString(),
                    Modifier.align(Alignment.TopStart).padding(8.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(0.55f))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    style = heading(if (Device.isTV) 18.sp else 16.sp),
                )
            }
        }
        // Both text lines are limited to one line with an ellipsis so that cards in a row keep the
        // same height.
        Spacer(Modifier.height(8.dp))
        Text(podcast.displayName, color = T.text, fontSize = Dims.bodySize, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Falls back to the genre when the podcast has no artist.
        Text(podcast.artist.ifEmpty { podcast.genre }, color = T.secondary,
            fontSize = Dims.smallSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
