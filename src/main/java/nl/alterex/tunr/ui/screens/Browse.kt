/*
 * Builds the Browse section: a grid of category tiles and the sub-screens it opens for regions,
 * music genres, news and talk, and languages. Country-dependent screens read currentCountryCode()
 * and use it as a rememberLoad key, so they reload when the chosen country changes. Each load
 * state is checked in a fixed order (loading, then failed, then value) to choose between a
 * skeleton list, an error-retry control or the content. Clicks navigate through Nav.push, through
 * Nav.grid with a GridSource, or by setting AppState.tab. On each screen, the first tile or row
 * gets the requester from rememberInitialFocus, and ListRow is the shared row used by the region
 * and language lists.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Church
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.Nightlight
import androidx.compose.material.icons.rounded.Piano
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Podcasts
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.Device
import nl.alterex.tunr.LocaleHelper
import nl.alterex.tunr.R
import nl.alterex.tunr.data.MUSIC_TAGS
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.player.PlaybackService
import nl.alterex.tunr.ui.AppState
import nl.alterex.tunr.ui.BrowseTile
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.Route
import nl.alterex.tunr.ui.StationRowSection
import nl.alterex.tunr.ui.Tab
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.TopBar
import nl.alterex.tunr.ui.SkeletonList
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.bottomContentPadding
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.rememberLoad
import nl.alterex.tunr.ui.stationCount
import nl.alterex.tunr.ui.tvClickable

/**
 * Prefers the country chosen in the library; when none is chosen, falls back to the device
 * country, and to "NL" when that is empty. Callers recompose when the chosen country
 * changes, so screens keyed on this code reload.
 */
@Composable
fun currentCountryCode(): String =
    Library.country.collectAsState().value?.code
        ?: LocaleHelper.deviceCountry().ifEmpty { "NL" }

/**
 * Top-level category grid; each tile's action either pushes a route, opens a station grid or
 * switches the tab.
 */
@Composable
fun BrowseScreen() {
    // Starts as null until the library emits; the value is shown only on the local tile.
    val localRegion by Library.localRegion.collectAsState(null)

    // The third argument becomes t.palette, so each category keeps its own colour regardless of
    // list position; for example, Podcasts is second in the list but uses palette 7. Sports opens
    // a tag grid with no country code, unlike the music genre tiles, and the world map tile
    // changes the tab instead of pushing a route.
    val tiles = listOf(
        Tile(R.string.browse_local, Icons.Rounded.Place, 0) { Nav.push(Route.Regions) },
        Tile(R.string.podcasts, Icons.Rounded.Podcasts, 7) { Nav.push(Route.PodcastsHome) },
        Tile(R.string.browse_music, Icons.Rounded.MusicNote, 1) { Nav.push(Route.Music) },
        Tile(R.string.browse_news_talk, Icons.Rounded.Newspaper, 2) { Nav.push(Route.NewsTalk) },
        Tile(R.string.browse_sports, Icons.Rounded.SportsSoccer, 3) { Nav.grid(GridSource.Tag("sports", null)) },
        Tile(R.string.browse_language, Icons.Rounded.Translate, 4) { Nav.push(Route.Languages) },
        Tile(R.string.browse_world_map, Icons.Rounded.Public, 5) { AppState.tab = Tab.MAP },
        Tile(R.string.browse_top100, Icons.Rounded.EmojiEvents, 6) { Nav.grid(GridSource.Top100) },
    )

    // Handed only to the tile at index 0 below.
    val firstTile = rememberInitialFocus()

    // TV always gets four fixed columns; other devices fit as many columns of at least 160 dp as
    // the width allows. Status bar padding sits on the heading item rather than on the grid, so
    // the tiles can scroll under the status bar.
    LazyVerticalGrid(
        columns = if (Device.isTV()) GridCells.Fixed(4) else GridCells.Adaptive(160.dp),
        modifier = Modifier.fillMaxSize().background(T.bg),
        contentPadding = PaddingValues(
            start = Dims.edge, end = Dims.edge,
            bottom = bottomContentPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(Dims.rowGap),
        horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
    ) {
        // maxLineSpan makes the heading occupy a whole row instead of a single grid cell.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = stringResource(R.string.tab_browse), modifier = Modifier
                    .statusBarsPadding()
                    .padding(top = 16.dp, bottom = 4.dp),
                style = heading(if (Device.isTV()) 34.sp else 28.sp)
            )
        }
        // Also spans the full row, so the tiles always start on a fresh line.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                stringResource(R.string.browse_by_category),
                modifier = Modifier.padding(top = Dims.edge, bottom = 4.dp),
                color = T.secondary, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
        }
        // aspectRatio ties tile height to cell width; for example, a 162 dp wide cell gives a 120
        // dp tall tile.
        itemsIndexed(tiles) { i, t ->
            // Tegel van het bladerscherm; alleen de lokale tegel toont de regio.
            // Only index 0 gets the focus requester, so the first tile takes the initial focus. The
            // region text is shown only for the tile titled browse_local.
            // Die lokale Kachel zeigt die gewählte Region
            BrowseTile(
                stringResource(t.title), t.icon, t.palette, Modifier.aspectRatio(1.35f),
                region = if (t.title == R.string.browse_local) localRegion else null,
                requester = if (i == 0) firstTile else null,
                onClick = t.action,
            )
        }
    }
}

// MARK: - Regionen

@Composable
fun RegionsScreen(onClose: () -> Unit) {
    // The chosen country is collected here only for its name; the code comes from
    // currentCountryCode().
    val country by Library.country.collectAsState(null)
    val cc = currentCountryCode()
    // Null when no country is chosen in the library, which sends the loader into the name lookup
    // below.
    val countryName = country?.name
    val localRegion by Library.localRegion.collectAsState(null)
    // Keyed on both the code and the chosen name, so picking another country reloads the regions.
    // The code lookup ignores case, so a device country "de" still matches an entry whose code is
    // "DE".
    val state = rememberLoad(cc, countryName) {
        // Name des gewählten Landes, sonst per Code nachschlagen; Code als Rückfall.
        var name = countryName ?: RadioBrowser.countries().firstOrNull { it.code.equals(cc, ignoreCase = true) }?.name ?: cc
        // Regions are fetched by country name, not by code, which is why a name is resolved first.
        val states = RadioBrowser.states(name)
        states
    }
    // The key flips from false to true once a value has loaded, so the first region row exists by
    // the time the requester is keyed anew.
    val firstRow = rememberInitialFocus(key = state.value != null)

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(stringResource(R.string.regions_in, localizedCountryName(cc, cc)), onClose)
        // Loading is tested before failure and before the value, so a retry in progress shows the
        // skeleton rather than the previous list or error.
        when {
            state.loading -> SkeletonList()
            // The same requester as the first row goes to the retry control, so focus has a target
            // while no rows exist.
            state.failed -> ErrorRetry(focusRequester = firstRow, onRetry = state.retry)
            else -> {
                val items = state.value
                // A null or empty result both show the no-regions message instead of an empty
                // list.
                if (items.isNullOrEmpty()) {
                    Text(stringResource(R.string.no_regions),
                        modifier = Modifier.padding(Dims.edge), color = T.secondary)
                } else {
                    LazyColumn(contentPadding = PaddingValues(bottom = bottomContentPadding)) {
                        // The non-null assertion holds because the empty and null case was handled
                        // just above. Region names are the item keys and must be unique within the
                        // list, because LazyColumn rejects duplicate keys. The row shows a check
                        // when its name equals the stored local region, and the handler from
                        // RegionSelect is remembered per region and country code.
                        itemsIndexed(state.value!!, key = { _, r -> r.name }) { index, r ->
                            ListRow(
                                title = r.name,
                                subtitle = stationCount(r.stationCount),
                                icon = Icons.Rounded.Place,
                                color = index,
                                selected = r.name == localRegion,
                                requester = if (index == 0) firstRow else null,
                                onClick = remember(r, cc) { RegionSelect(r, cc) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One clickable list line: a coloured circle with an icon, a title, an optional subtitle, and a
 * trailing check or arrow.
 */
@Composable
fun ListRow(
    title: String, subtitle: String?, icon: ImageVector, color: Int,
    selected: Boolean = false, requester: FocusRequester? = null, onClick: () -> Unit,
) {
    // Padding order matters: the outer padding is 8 dp less than the edge, the clickable area
    // comes next, and the inner 8 dp follows. The focus highlight therefore extends 8 dp past the
    // content on each side while the content still lines up with the edge; with an edge of 20 dp,
    // the highlight starts 12 dp in and the content 20 dp in.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = Dims.edge - 8.dp)
            .tvClickable(RoundedCornerShape(12.dp), scale = 1.02f, focusRequester = requester, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // color is a palette index rather than a colour; both callers pass the list position, so
        // colours follow row order.
        Box(Modifier.size(44.dp).clip(CircleShape).background(T.paletteBrush(color)), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all remaining width, keeping the trailing icon at the
        // row end; long titles are cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, color = T.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle line is left out entirely when null, so the row becomes shorter.
            if (subtitle != null) Text(subtitle, color = T.secondary, fontSize = 13.sp)
        }
        // A selected row swaps the arrow for an accent check; the list screens choose which row is
        // selected.
        if (selected) {
            Icon(Icons.Rounded.Check, contentDescription = null, tint = T.accent)
        } else {
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = T.secondary)
        }
    }
}

// MARK: - Musik/Sprache

@Composable
fun MusicScreen(onClose: () -> Unit) {
    // Read once per composition and captured in each genre tile's remembered click handler.
    val cc = currentCountryCode()
    // Only the first genre tile receives this requester.
    val firstTag = rememberInitialFocus()
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(stringResource(R.string.browse_music), onClose)
        // TV always gets five fixed columns, and other devices get adaptive columns of at least
        // 150 dp. At the 1.5 aspect ratio used by the tiles, a 150 dp cell becomes 100 dp tall.
        LazyVerticalGrid(
            columns = if (Device.isTV()) GridCells.Fixed(5) else GridCells.Adaptive(150.dp),
            contentPadding = PaddingValues(Dims.edge, 8.dp, Dims.edge, bottomContentPadding),
            verticalArrangement = Arrangement.spacedBy(Dims.rowGap),
            horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
        ) {
            // The tag string is the query passed to the grid, scoped to the current country.
            itemsIndexed(MUSIC_TAGS) { i, g ->
                // Genretegel; de index bepaalt het kleurenpalet.
                // The index i is passed as the palette, so the tile colour follows position, not genre.
                // The click lambda is remembered per genre and country code.
                BrowseTile(
                    stringResource(PlaybackService.genreLabel(g)), genreIcon(g), i,
                    Modifier.aspectRatio(1.5f),
                    requester = if (i == 0) firstTag else null,
                    onClick = remember(g, cc) { { Nav.grid(GridSource.Tag(g, cc)) } },
                )
            }
        }
    }
}

// MARK: - News & Talk

/** News & talk: a station-row section through the shared [StationRowSection] component. */
@Composable
fun NewsTalkScreen(onClose: () -> Unit) {
    // Both country-scoped loads below are keyed on this code, so changing the country refetches
    // news and talk.
    val cc = currentCountryCode()
    // News and talk are two independent loads, so one can fail or finish while the other is still
    // loading.
    val news = rememberLoad(cc, block = { RadioBrowser.byTag("news", cc) })
    val talk = rememberLoad(cc, block = { RadioBrowser.byTag("talk", cc) })
    // Keyed only on the news value, because only the news section receives the focus requester.
    val firstStation = rememberInitialFocus(key = news.value != null)

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(stringResource(R.string.browse_news_talk), onClose)
        // sectionGap separates the stacked sections, and the top padding gives the first section
        // room below the bar.
        LazyColumn(contentPadding = PaddingValues(top = 8.dp, bottom = bottomContentPadding),
            verticalArrangement = Arrangement.spacedBy(Dims.sectionGap)) {
            item {
                // Nieuwssectie; "meer" opent het raster met de tag "news".
                // The "more" handler is remembered on cc alone, so it is rebuilt only when the country
                // code changes. The section receives the first-item focus requester.
                StationRowSection(
                    stringResource(R.string.genre_news), news,
                    onSeeAll = remember(cc) { { Nav.grid(GridSource.Tag("news", cc)) } },
                    requesterFirst = firstStation,
                )
            }
            // The talk section gets no focus requester, so initial focus stays on the news
            // section.
            item {
                StationRowSection(
                    title = stringResource(R.string.genre_talk),
                    state = talk,
                    onSeeAll = remember(cc) { { Nav.grid(GridSource.Tag("talk", cc)) } },
                )
            }
            // The constant key "newsw" means this worldwide load does not rerun when the country
            // changes. It passes no country code, and its "see all" handler is created fresh on
            // each recomposition instead of being remembered.
            item {
                StationRowSection(stringResource(R.string.news_worldwide), rememberLoad("newsw") {
                    RadioBrowser.byTag("news", null)
                }, onSeeAll = { Nav.grid(GridSource.Tag("news", null)) })
            }
            // Footer text with the two topic labels inserted into a formatted string resource.
            item {
                // These local names shadow the outer news and talk load states only within this
                // item. Kotlin's lowercase() without a locale argument applies invariant-locale
                // rules, not the device locale.
                val news = stringResource(R.string.topic_news).lowercase()
                val talk = stringResource(R.string.topic_talk).lowercase()
                Text(
                    stringResource(R.string.news_talk_footer, news, talk),
                    modifier = Modifier.padding(horizontal = Dims.edge),
                    color = T.secondary, fontSize = 12.sp, lineHeight = 17.sp,
                )
            }
        }
    }
}

/**
 * Languages load once per entry into the screen, keyed on Unit, and do not depend on the country.
 */
@Composable
fun LanguagesScreen(onClose: () -> Unit) {
    val state = rememberLoad(Unit, block = { RadioBrowser.languages() })
    // As with regions, the key changes when the language list arrives.
    val firstRow = rememberInitialFocus(key = state.value != null)

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(stringResource(R.string.browse_language), onClose)
        // The same loading, failed, content order as the regions screen, but there is no separate
        // empty message here.
        when {
            state.loading -> SkeletonList()
            state.failed -> ErrorRetry(focusRequester = firstRow, onRetry = state.retry)
            else -> LazyColumn(contentPadding = PaddingValues(bottom = bottomContentPadding)) {
                // orEmpty turns a null result into an empty list, so the screen shows nothing
                // rather than crashing. Rows are keyed by the raw language name, which must be
                // unique, while the title shows the localized name.
                itemsIndexed(state.value.orEmpty(), key = { _, l -> l.name }) { i, l ->
                    // Rij van de talenlijst; opent het raster voor de gekozen taal.
                    val loc = l.localizedName
                    // No row is ever marked selected here. The grid receives both the raw name for
                    // its query and the localized label, and the click handler is remembered on
                    // the language and its label.
                    ListRow(
                        title = loc,
                        subtitle = stationCount(l.stationCount),
                        icon = Icons.Rounded.Translate,
                        color = i,
                        requester = if (i == 0) firstRow else null,
                        onClick = remember(l, loc) { { Nav.grid(GridSource.Language(l.name, loc)) } },
                    )
                }
            }
        }
    }
}

// MARK: - Gemeinsame Bausteine

/** Symbol passend zum Genre-Tag; Kopfhörer für unbekannte Tags. */
fun genreIcon(tag: String): ImageVector = when (tag) {
    "hiphop" -> Icons.Rounded.Mic
    "oldies" -> Icons.Rounded.History
    "sports" -> Icons.Rounded.SportsSoccer
    "ambient" -> Icons.Rounded.Nightlight
    "christian" -> Icons.Rounded.Church
    "classical" -> Icons.Rounded.Piano
    "pop" -> Icons.Rounded.Star
    "hits" -> Icons.Rounded.Whatshot
    "jazz" -> Icons.Rounded.Audiotrack
    "news" -> Icons.Rounded.Newspaper
    "rock" -> Icons.Rounded.Album
    "talk" -> Icons.Rounded.Forum
    "dance" -> Icons.Rounded.GraphicEq
    "country" -> Icons.AutoMirrored.Rounded.QueueMusic
    else -> Icons.Rounded.Headphones
}
