package nl.alterex.tunr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter

// ─────────────────────────────────────────────────────────────────────────────
// Podcast art — remote artwork when an http(s) URL is given, otherwise one
// gradient per podcast with a monogram. The gradient comes from the name, so a
// show keeps its colours across recompositions.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun PodcastArt(
    imageUrl: String?,
    name: String,
    modifier: Modifier = Modifier,
    corner: Dp = 14.dp
) {
    val (c1, c2) = T.palette(name)
    // Only values starting with "http" are loaded, which covers both http and https; blank, null
    // or other schemes fall back to the monogram.
    val url = imageUrl?.trim()?.takeIf { it.startsWith("http") }
    // Keyed on url, so a new address resets both flags and a fresh load starts; without the key a
    // failure for one show would hide every later image.
    var imageFailed by remember(url) { mutableStateOf(false) }
    var imageLoaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(corner))
            .background(Brush.linearGradient(listOf(c1, c2))),
        contentAlignment = Alignment.Center
    ) {
        // After an error the branch drops AsyncImage entirely and only the gradient with its
        // monogram remains.
        if (url != null && !imageFailed) {
            // The monogram stays visible until the image has loaded.
            if (!imageLoaded) {
                ArtMonogram(name)
            }
            // Drawn after the monogram, so once the bitmap arrives it covers it; Crop fills the
            // square without letterboxing.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onState = {
                    if (it is AsyncImagePainter.State.Success) imageLoaded = true
                    if (it is AsyncImagePainter.State.Error) imageFailed = true
                },
                contentScale = ContentScale.Crop
            )
        } else {
            ArtMonogram(name)
        }
    }
}

@Composable
private fun ArtMonogram(name: String) {
    // Up to two initials from words starting with a letter or digit, e.g. "the daily-show" gives
    // "TD"; if no word qualifies, the first character of the name is used, and an empty name
    // yields an empty monogram.
    val initials = name.split(' ', '-', '.', '_')
        .filter { it.isNotBlank() && it[0].isLetterOrDigit() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { name.take(1).uppercase() }
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Text size follows the box width: a 100dp tile gets a 36sp monogram, so initials scale
        // with the art.
        val px = with(LocalDensity.current) { (maxWidth * 0.36f).toSp() }
        Text(initials, maxLines = 1, style = heading(px))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Progress line — thin accent-gradient bar.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun ProgressLine(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 3.dp,
    track: Color = Color.White.copy(alpha = 0.18f)
) {
    Box(modifier.height(height).clip(CircleShape).background(track)) {
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth((progress.coerceIn(0f, 1f)))
                .clip(CircleShape)
                .background(T.accentHorizontal)
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Media cover — album art for the now-playing surface.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun MediaCover(
    artworkUrl: String?,
    appIcon: ByteArray?,
    name: String,
    modifier: Modifier = Modifier,
    corner: Dp = 14.dp
) {
    val url = artworkUrl?.trim()?.takeIf { it.startsWith("http") }
    var imageFailed by remember(url) { mutableStateOf(false) }
    var imageLoaded by remember(url) { mutableStateOf(false) }

    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(corner))
            .background(T.card),
        contentAlignment = Alignment.Center
    ) {
        when {
            // Same load-then-swap scheme as PodcastArt, with the app icon standing in until the
            // artwork loads.
            url != null && !imageFailed -> {
                if (!imageLoaded) {
                    AppIconArt(appIcon, name, Modifier.fillMaxSize().padding(14.dp), corner)
                }
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    onState = {
                        if (it is AsyncImagePainter.State.Success) imageLoaded = true
                        if (it is AsyncImagePainter.State.Error) imageFailed = true
                    },
                    contentScale = ContentScale.Crop
                )
            }
            // Without usable artwork the app icon wins over the generated gradient; the gradient
            // is the last resort.
            appIcon != null -> AppIconArt(appIcon, name, Modifier.fillMaxSize().padding(14.dp), corner)
            else -> PodcastArt(null, name, Modifier.fillMaxSize(), corner)
        }
    }
}
