/*
 * Builds the home tab as one lazy column whose sections read shared flows from Library and
 * RadioController and data loaded through rememberLoad, with the country code passed as a key to
 * each load. The hero section chooses what to draw from the state of the popular load: station
 * cards once it has stations, an error with retry once it has failed, and a skeleton of the same
 * height until then. Hero cards start playback through RadioController with the whole popular list
 * as the queue. While no region is set, the local row is replaced by a card that opens the region
 * picker. On TV, a card for the playing episode sits above the hero.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.GENRE_TAGS
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.PodcastApi
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.player.PlaybackService
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.AppState
import nl.alterex.tunr.ui.Chip
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.EqualizerBars
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.LivePill
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.PodcastArt
import nl.alterex.tunr.ui.PodcastRowSection
import nl.alterex.tunr.ui.Route
import nl.alterex.tunr.ui.Skeleton
import nl.alterex.tunr.ui.StationArt
import nl.alterex.tunr.ui.StationMenu
import nl.alterex.tunr.ui.StationRowSection
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.bottomContentPadding
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.rememberLoad
import nl.alterex.tunr.ui.tvClickable

/**
 * The home tab: a greeting, the hero of popular stations and rows of trending, popular and local
 * stations, continue listening, popular genres and popular podcasts, all for the chosen country.
 */
@Composable
fun DiscoverScreen() {
    // cc is passed as the key to the popular, trending and podcast loads below and, together with
    // the region, to the local load, and it is also the country given to the See-all grids.
    val cc = currentCountryCode()
    val land = localizedCountryName(cc, cc)
    // These flows are kept as State objects rather than delegated, so each value is read inside
    // the LazyColumn item that uses it.
    val region = Library.localRegion.collectAsState()
    val recents = Library.recents.collectAsState()
    val current = RadioController.station.collectAsState()
    val currentEpisode = RadioController.episode.collectAsState()
    // rememberSaveable keeps the Worldwide genre toggle across configuration changes; it only
    // changes which country the tag grids receive.
    val worldwide = rememberSaveable { mutableStateOf(false) }
    // The popular list serves twice: its first six stations fill the hero, and the whole list is
    // the row below and the queue of every hero card.
    val popular = rememberLoad(cc) { RadioBrowser.popular(cc) }
    val trending = rememberLoad(cc) { RadioBrowser.trending(cc) }
    // Without a chosen region there is nothing to load; the row shows the pick-region card.
    val local = rememberLoad(cc, region.value) { region.value?.let { RadioBrowser.byState(cc, it) }.orEmpty() }
    // Loaded with the same country key as the station rows, so the podcast row follows the chosen
    // country too.
    val topPodcasts = rememberLoad(cc) { PodcastApi.topPodcasts(cc) }
    // Handed to the hero, or to the error's retry button when the popular load failed, so one
    // element takes the first focus.
    val firstFocus = rememberInitialFocus()

    // Every item has a fixed string key, so sections keep their identity when the TV episode card
    // appears or disappears above them.
    LazyColumn(
        Modifier.fillMaxSize().background(T.bg),
        contentPadding = PaddingValues(bottom = bottomContentPadding),
        verticalArrangement = Arrangement.spacedBy(Dims.sectionGap),
    ) {
        item(key = "title") { HomeTitle() }

        // The episode card exists only on TV and only while RadioController reports an episode;
        // phones get no such card here.
        if (Device.isTV() && currentEpisode.value != null) {
            item(key = "episode") {
                TvEpisodeNowPlayingCard(currentEpisode.value!!)
            }
        }

        item(key = "hero") {
            // take(6) caps the hero at six cards; for example, twenty popular stations give six
            // cards, while the queue passed beside them still holds all twenty. An empty list
            // falls through to the failed or skeleton branches.
            val heroStations = popular.value?.take(6)
            when {
                heroStations != null && heroStations.isNotEmpty() ->
                    Hero(
                        heroStations,
                        popular.value!!,
                        // On TV the hero only takes the first focus when nothing is playing
                        focus =
                            if (current.value == null && currentEpisode.value == null || !Device.isTV()) {
                                // Because && binds before ||, firstFocus goes to the hero on every
                                // non-TV device, and on TV only while neither a station nor an
                                // episode is set.
                                firstFocus
                            } else {
                                null
                            },
                    )
                // Retry restarts the trending load as well as the popular one, so this one button
                // reloads both rows.
                popular.failed ->
                    ErrorRetry(focusRequester = firstFocus, onRetry = {
                        popular.retry()
                        trending.retry()
                    })
                else ->
                    Skeleton(
                        Modifier
                            .padding(horizontal = Dims.edge)
                            .fillMaxWidth()
                            .height(if (Device.isTV()) 260.dp else 210.dp),
                        Dims.cardRadius,
                    )
            }
        }

        // The trending row gets the load itself, and See all opens the trending grid for the same
        // country.
        item(key = "trending") {
            StationRowSection(
                stringResource(R.string.trending),
                trending,
                onSeeAll = { Nav.grid(GridSource.Trending(cc)) },
            )
        }

        item(key = "popular") {
            StationRowSection(
                stringResource(R.string.popular_in, land),
                popular,
                onSeeAll = { Nav.grid(GridSource.Popular(cc)) },
            )
        }

        // The row title and the See-all grid both use the region read here, so they name the same
        // region as the load above.
        item(key = "local") {
            if (region.value == null) {
                PickRegionCard()
            } else {
                StationRowSection(
                    stringResource(R.string.local_in, region.value!!),
                    local,
                    onSeeAll = { Nav.grid(GridSource.Region(cc, region.value!!)) },
                )
            }
        }

        // Passes no load but the first 15 recents directly; See all opens the full recents grid,
        // which has no country.
        item(key = "continue") {
            StationRowSection(
                stringResource(R.string.continue_listening),
                null,
                stations = recents.value.take(15),
                onSeeAll = { Nav.grid(GridSource.Recents) },
            )
        }

        // The heading and the chips share the Dims.edge inset, so the chips line up under the
        // title.
        item(key = "genres") {
            Column {
                Text(stringResource(R.string.popular_genres), Modifier.padding(start = Dims.edge, top = 16.dp, end = Dims.edge, bottom = 10.dp), style = heading(Dims.titleSize))
                FlowRow(
                    Modifier.padding(horizontal = Dims.edge, vertical = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The first chip is the Worldwide toggle, showing its state and flipping it on
                    // each click; the genre chips after it have no selected state.
                    Chip(stringResource(R.string.worldwide), worldwide.value, Icons.Rounded.Public) { worldwide.value = !worldwide.value }
                    GENRE_TAGS.forEach { g ->
                        // Worldwide search drops the country code from the tag grid
                        Chip(stringResource(PlaybackService.genreLabel(g))) { Nav.grid(GridSource.Tag(g, if (worldwide.value) null else cc)) }
                    }
                }
            }
        }

        // Unlike the station rows, the action here pushes the podcasts home rather than a grid.
        item(key = "podcasts") {
            PodcastRowSection(
                stringResource(R.string.popular_podcasts_in, land),
                topPodcasts,
                onAction = { Nav.push(Route.PodcastsHome) },
                highlighted = true,
            )
        }
    }
}

/** The home's title: the greeting for the time of day. */
@Composable
private fun HomeTitle() {
    // The hour is remembered once, so the greeting keeps the hour the title was first composed at;
    // for example, a home opened at 11:50 still says morning at 12:10.
    val hour = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
    Text(
        stringResource(greeting(hour)),
        style = heading(if (Device.isTV) 34.sp else 28.sp),
        modifier = Modifier.statusBarsPadding().padding(start = Dims.edge, end = Dims.edge, top = 16.dp),
    )
}

/** Morning from 5 to 12 o'clock, afternoon until 18, evening until 23, night from 23 to 5. */
internal fun greeting(hour: Int): Int = when (hour) {
    in 5..11 -> R.string.greeting_morning
    in 12..17 -> R.string.greeting_afternoon
    in 18..22 -> R.string.greeting_evening
    else -> R.string.greeting_night
}

/**
 * A row of wide station cards; every card plays its own station with [queue] as the queue, and at
 * most one card (index 0) gets the focus requester.
 */
@Composable
fun Hero(items: List<Station>, queue: List<Station>, focus: FocusRequester?) {
    // On TV the row gets vertical padding of 10dp; on other devices it has none.
    LazyRow(
        contentPadding = PaddingValues(horizontal = Dims.edge, vertical = if (Device.isTV) 10.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
    ) {
        // Station uuids serve as item keys, which the LazyRow requires to be unique within items.
        itemsIndexed(items, key = { _, s -> s.uuid }) { i, s ->
            // Only the first card receives the initial focus requester.
            HeroCard(s, queue, Modifier.width(if (Device.isTV()) 460.dp else 420.dp), if (i == 0) focus else null)
        }
    }
}

/** A wide station card on the station's palette: its art, live pill, name and genres. */
@Composable
fun HeroCard(station: Station, queue: List<Station>, modifier: Modifier = Modifier, focusRequester: FocusRequester? = null) {
    // The play badge below depends on both flows, so every card recomposes when the current
    // station or the play state changes.
    val current by RadioController.station.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    // Matching by uuid means a different Station instance for the same station still counts as
    // current.
    val isCurrent = current?.uuid == station.uuid
    // A long press opens the StationMenu placed inside this box, and its dismiss callback closes
    // it again.
    var menuOpen by remember { mutableStateOf(false) }
    // Height 260dp on TV and 210dp otherwise matches the skeleton shown while the hero loads.
    // Padding comes last, so the 18dp inset lies inside both the click area and the palette
    // background.
    Box(
        modifier
            .height(if (Device.isTV()) 260.dp else 210.dp)
            .tvClickable(
                RoundedCornerShape(Dims.cardRadius), 1.04f, focusRequester,
                onLongClick = { menuOpen = true },
            ) { RadioController.play(station, queue) }
            .background(T.paletteBrush(station.displayName))
            .padding(18.dp),
    ) {
        StationMenu(station, menuOpen, { menuOpen = false })
        // Without an alignment the art sits at the box's top start, above the text anchored to the
        // bottom.
        StationArt(station, Modifier.size(if (Device.isTV()) 110.dp else 88.dp), 14.dp)
        // The 56dp end padding keeps the name and genres clear of the 44dp play badge at the
        // bottom end.
        Column(Modifier.align(Alignment.BottomStart).padding(end = 56.dp)) {
            LivePill()
            Spacer(Modifier.height(6.dp))
            Text(
                station.displayName, style = heading(if (Device.isTV()) 26.sp else 22.sp, Color.White),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Stations without genres show their place line instead, so the second line is never
            // left empty by an empty genre list.
            Text(
                station.genresLine.ifEmpty { station.placeLine() }, color = Color.White.copy(alpha = 0.8f),
                fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Box(
            Modifier.align(Alignment.BottomEnd).size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center,
        ) {
            // The equalizer shows only when this card's station is current and playing; a current
            // station that is paused shows the play icon again.
            if (isCurrent && playing) EqualizerBars()
            else Icon(Icons.Rounded.PlayArrow, stringResource(R.string.play), Modifier.size(24.dp), tint = Color.White)
        }
    }
}

/** Stands in for the local row while no region is chosen; opens the regions to pick one. */
@Composable
fun PickRegionCard() {
    // A click pushes the regions route; picking a region changes Library.localRegion, and the
    // Discover screen swaps this card for the local row.
    Row(
        Modifier
            .padding(horizontal = Dims.edge)
            .fillMaxWidth()
            .tvClickable(RoundedCornerShape(Dims.cardRadius), 1.02f) { Nav.push(Route.Regions) }
            .background(T.surface)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon circle uses the palette brush for index 0 on the card's surface background.
        Box(Modifier.size(44.dp).clip(CircleShape).background(T.paletteBrush(0)), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Place, null, Modifier.size(22.dp), tint = Color.White)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.pick_region), style = heading(17.sp))
            Text(stringResource(R.string.pick_region_hint), color = T.secondary, fontSize = 13.sp)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = T.secondary)
    }
}

/** TV: the episode that plays, above the hero; opens the full player. */
@Composable
fun TvEpisodeNowPlayingCard(episode: Episode) {
    // Only the play state is collected here; the episode itself comes in from the caller.
    val playing by RadioController.isPlaying.collectAsState()
    Row(
        Modifier
            .padding(horizontal = Dims.edge)
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .tvClickable(RoundedCornerShape(Dims.cardRadius), 1.03f) { AppState.showPlayer = true }
            .background(T.surface)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PodcastArt(episode.art, episode.podcastName, Modifier.size(96.dp), 12.dp)
        Spacer(Modifier.width(20.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unlike the hero badge, the bars are always shown here, with the play state
                // passed in.
                EqualizerBars(isPlaying = playing)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.now_playing_tv), color = T.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            Text(episode.displayTitle, style = heading(22.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(episode.podcastName, color = T.secondary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
