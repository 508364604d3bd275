package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.EqualizerBars
import nl.alterex.tunr.ui.StationArt
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.heading

/**
 * Card for the highlighted station; it reads the shared player state itself so the playing
 * indicator follows playback without the caller passing it.
 */
@Composable
private fun TvSelectedCard(station: Station) {
    val current by RadioController.station.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    Row(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(T.elevated.copy(alpha = 0.95f))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StationArt(station, Modifier.size(84.dp), corner = 12.dp)
        Spacer(Modifier.width(14.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The equalizer shows only when this card's station is the one loaded and it is
                // playing; a paused current station or a different playing station shows just the
                // name. Matching is by uuid, so a null current station never matches.
                if (current?.uuid == station.uuid && playing) {
                    EqualizerBars()
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    station.displayName,
                    style = heading(20.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // One line only with no ellipsis, so a long place line is clipped at the edge.
            Text(station.placeLine(), color = T.secondary, fontSize = 14.sp, maxLines = 1)
            // The genre row is left out when the line is empty, so the card keeps two lines
            // instead of a blank third.
            if (station.genresLine.isNotEmpty()) {
                Text(station.genresLine, color = T.secondary, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}
