package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.CircleIconButton
import nl.alterex.tunr.ui.EqualizerBars
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.PillButton
import nl.alterex.tunr.ui.StationArt
import nl.alterex.tunr.ui.T

// Draws the card for one station: its art, name, place, genres and the play and info buttons.
@Composable
private fun MapStationCard(station: Station, list: List<Station>, onClose: () -> Unit) {
    val current by RadioController.station.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    // The delegated state is copied into a local val so it can be read once and null-checked.
    val cur = current
    // Stations are matched by uuid rather than by object equality, so a copy of the current
    // station loaded elsewhere still counts as current. When nothing is loaded, cur is null and
    // isCur is false.
    val isCur = cur?.uuid == station.uuid
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(T.elevated).padding(12.dp)) {
        StationArt(station, Modifier.size(76.dp), 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isCur && playing) { EqualizerBars(); Spacer(Modifier.width(6.dp)) }
                // Weight 1 makes the name take the remaining width and ellipsize, keeping the
                // close button in view.
                Text(station.displayName, color = T.text, fontSize = 16.sp, fontWeight = FontWeight.Black,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                CircleIconButton(Icons.Rounded.Close, stringResource(R.string.close), size = 28.dp,
                    background = Color.Transparent, onClick = onClose)
            }
            Text(station.placeLine(), color = T.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The genres line is left out when empty, so the card does not keep a blank row.
            if (station.genresLine.isNotEmpty()) {
                Text(station.genresLine, color = T.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both the equalizer and the pause label need the station to be current and also
                // playing; a current but paused station shows the play label.
                val active = isCur && playing
                PillButton(stringResource(if (active) R.string.pause else R.string.play),
                    if (active) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, filled = true) {
                    // A tap on the current station only toggles play or pause, even while paused,
                    // so playback is never restarted; any other station starts fresh, with the
                    // list passed along as its queue.
                    if (isCur) RadioController.togglePlay() else RadioController.play(station, list)
                }
                PillButton(stringResource(R.string.info), Icons.Rounded.Info, filled = true) { Nav.station(station) }
            }
        }
    }
}
