/*
 * Builds the app's root Compose UI: TunrApp picks a stage (splash, first country choice, main
 * tabs), overlays the top route of Nav and the full player, and routes the Back key. MainScreen
 * makes one tab-content lambda, wraps it in a saveable state provider and hands it to a phone,
 * tablet or TV layout, each of which crossfades on AppState.tab. Navigation items write
 * AppState.tab directly, and the TV rail also switches tab when an item gains focus. The shared
 * state is AppState (stage, tab, showPlayer, railFocused) and RadioController's flows, which the
 * layouts and mini players collect.
 */
package nl.alterex.tunr.ui.screens

import android.media.MediaPlayer
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.AppState
import nl.alterex.tunr.ui.CircleIconButton
import nl.alterex.tunr.ui.EpisodeMiniPlayer
import nl.alterex.tunr.ui.EqualizerBars
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.Route
import nl.alterex.tunr.ui.StationArt
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.Tab
import nl.alterex.tunr.ui.TunrLogo
import nl.alterex.tunr.ui.isWide
import nl.alterex.tunr.ui.tvClickable

/**
 * Display order of the phone bar and tablet rail; Settings is absent here, and only the TV layout
 * appends it as a sixth item.
 */
private val TABS = listOf(
    TabItem(Tab.DISCOVER, R.string.tab_discover, Icons.Rounded.Radio),
    TabItem(Tab.BROWSE, R.string.tab_browse, Icons.Rounded.GridView),
    TabItem(Tab.MAP, R.string.tab_map, Icons.Rounded.Public),
    TabItem(Tab.SEARCH, R.string.tab_search, Icons.Rounded.Search),
    TabItem(Tab.LIBRARY, R.string.tab_library, Icons.Rounded.LibraryMusic),
)

/**
 * Root scaffold. The active tab state-holder keeps each tab's state across
 * switches. On TV a focusable left rail replaces the bottom bar.
 */
@Composable
fun MainScreen() {
    // Remembered above the Crossfade, so a tab's saved state outlives its content leaving
    // composition and is restored under the same key when the tab returns.
    val saveableStateHolder = rememberSaveableStateHolder()

    // Each tab's state is stored under its enum name, so the five tabs plus Settings each get a
    // separate slot that the layouts' Crossfades cannot mix up.
    val tabContent: @Composable (Tab) -> Unit = { tab ->
        saveableStateHolder.SaveableStateProvider(tab.name) {
            when (tab) {
                Tab.DISCOVER -> DiscoverScreen()
                Tab.BROWSE -> BrowseScreen()
                Tab.MAP -> MapScreen()
                Tab.SEARCH -> SearchScreen()
                Tab.LIBRARY -> LibraryScreen()
                // As a tab, Settings gets null for its close action, while Route.Settings below
                // passes a real onClose.
                Tab.SETTINGS -> SettingsScreen(null)
            }
        }
    }

    when {
        // The TV check comes first, so a wide TV still gets the rail layout; isWide only decides
        // between tablet and phone.
        Device.isTV() -> TvMain(tabContent)
        isWide() -> TabletMain(tabContent)
        else -> PhoneMain(tabContent)
    }
}

/**
 * Stacks tab content, an optional mini player and the bottom bar in one column.
 */
@Composable
private fun PhoneMain(content: @Composable (Tab) -> Unit) {
    // These are collected only to decide whether the mini player shows; MiniPlayer collects them
    // again to pick what it draws.
    val station by RadioController.station.collectAsState()
    val episode by RadioController.episode.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(T.bg),
        verticalArrangement = Arrangement.Top,
    ) {
        // weight(1f) gives the content all the height the mini player and bar leave, keeping the
        // bar pinned at the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // For 180 ms the outgoing and incoming tabs are both composed; the per-name state
            // slots keep their states apart.
            Crossfade(
                targetState = AppState.tab,
                animationSpec = tween(180),
                label = "tab",
            ) { content(it) }
        }
        // The mini player hides only when both a station and an episode are null.
        AnimatedVisibility(
            visible = station != null || episode != null,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            MiniPlayer()
        }
        NavigationBar(containerColor = T.surface, tonalElevation = 0.dp) {
            // Selection is derived by comparing with AppState.tab, so exactly one item is
            // highlighted and a click just writes the new tab.
            TABS.forEach { item ->
                NavigationBarItem(
                    selected = AppState.tab == item.tab,
                    onClick = { AppState.tab = item.tab },
                    icon = { Icon(item.icon, contentDescription = null) },
                    label = { Text(stringResource(item.label), maxLines = 1) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = T.accent, selectedTextColor = T.accent, indicatorColor = T.accent.copy(alpha = 0.18f),
                        unselectedIconColor = T.secondary, unselectedTextColor = T.secondary,
                    ),
                )
            }
        }
    }
}

/**
 * Same pieces as the phone layout, but a side rail replaces the bottom bar and the mini player
 * sits under the content on the right.
 */
@Composable
private fun TabletMain(content: @Composable (Tab) -> Unit) {
    val station by RadioController.station.collectAsState()
    val episode by RadioController.episode.collectAsState()

    Row(
        modifier = Modifier.fillMaxSize().background(T.bg),
        verticalAlignment = Alignment.Top,
    ) {
        // The rail carries the same five items as the phone bar, with the logo as its header.
        NavigationRail(containerColor = T.surface, header = { TunrLogo(14.sp, Modifier.padding(vertical = 16.dp)) }, content = {
            TABS.forEach { item ->
                NavigationRailItem(
                    selected = AppState.tab == item.tab,
                    onClick = { AppState.tab = item.tab },
                    icon = { Icon(item.icon, contentDescription = null) },
                    label = { Text(stringResource(item.label), maxLines = 1) },
                    colors = NavigationRailItemDefaults.colors(
                        selectedIconColor = T.accent, selectedTextColor = T.accent, indicatorColor = T.accent.copy(alpha = 0.18f),
                        unselectedIconColor = T.secondary, unselectedTextColor = T.secondary,
                    ),
                )
            }
        })
        // Takes all width left of the rail; inside, content again gets the height the mini player
        // leaves.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
        ) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Crossfade(
                    targetState = AppState.tab,
                    animationSpec = tween(180),
                    label = "tab",
                ) { content(it) }
            }
            AnimatedVisibility(
                visible = station != null || episode != null,
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                MiniPlayer()
            }
        }
    }
}

/**
 * TV layout: a focus-driven rail that widens while any item holds focus, beside the content, with
 * no mini player.
 */
@Composable
private fun TvMain(content: @Composable (Tab) -> Unit) {
    // Settings goes last, so the weighted spacer placed before it pushes it to the bottom of the
    // rail.
    val tabs = TABS + TabItem(Tab.SETTINGS, R.string.settings, Icons.Rounded.Settings)
    // Drives the rail's width, background and logo; it is also copied into AppState.railFocused so
    // code outside this function can read it.
    var railFocused by remember { mutableStateOf(false) }
    val station by RadioController.station.collectAsState()
    val episode by RadioController.episode.collectAsState()
    val isPlaying by RadioController.isPlaying.collectAsState()

    Row(
        modifier = Modifier.fillMaxSize().background(T.bg),
        verticalAlignment = Alignment.Top,
    ) {
        // 84 dp fits icons only; 220 dp leaves room for labels and the equalizer.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(if (railFocused) 220.dp else 84.dp)
                .background(if (railFocused) T.surface else Color.Transparent)
                .onFocusChanged {
                    // hasFocus, not isFocused: the column itself never holds focus, one of its
                    // items does, and hasFocus is true for a focused descendant.
                    railFocused = it.hasFocus
                    AppState.railFocused = it.hasFocus
                }
                .padding(horizontal = 12.dp, vertical = 24.dp)
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Collapsed, the small logo is centred; expanded, it grows to 22 sp and aligns to the
            // start with a 12 dp inset.
            Box(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                contentAlignment = if (railFocused) Alignment.CenterStart else Alignment.Center,
            ) {
                TunrLogo(if (railFocused) 22.sp else 14.sp, Modifier.padding(start = if (railFocused) 12.dp else 0.dp))
            }
            Spacer(Modifier.height(12.dp))
            // Spacer(weight(1f)) fills the space between Library and Settings.
            tabs.forEach { item ->
                if (item.tab == Tab.SETTINGS) Spacer(Modifier.weight(1f))
                // playing is set only on the Discover row, and only when something is loaded and
                // playing; a loaded but paused station gives false.
                TvRailItem(
                    item = item,
                    selected = AppState.tab == item.tab,
                    expanded = railFocused,
                    playing = item.tab == Tab.DISCOVER && (station != null || episode != null) && isPlaying,
                )
            }
        }
        // No mini player here, so content fills the whole height beside the rail.
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Crossfade(
                targetState = AppState.tab,
                animationSpec = tween(160),
                label = "tab",
            ) { content(it) }
        }
    }
}

/**
 * A rail row that selects its tab on focus as well as on click, so moving the D-pad through the
 * rail switches tabs.
 */
@Composable
private fun TvRailItem(item: TabItem, selected: Boolean, expanded: Boolean, playing: Boolean) {
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    val shape = RoundedCornerShape(12.dp)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .onFocusChanged {
                focused = it.isFocused
                // The guard skips writing the current tab again; each real change starts the 160
                // ms crossfade.
                if (it.isFocused && AppState.tab != item.tab) AppState.tab = item.tab
            }
            .tvClickable(shape, 1.04f, onClick = { AppState.tab = item.tab })
            .background(
                when {
                    // Focus outranks selection: a focused row turns white even when it is also the
                    // selected tab.
                    focused -> Color.White
                    selected -> T.accent.copy(alpha = 0.18f)
                    else -> Color.Transparent
                },
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Follows the background choice so icon and text stay readable: black on white, accent on
        // the tinted selected row, secondary otherwise.
        val tint = when {
            focused -> Color.Black
            selected -> T.accent
            else -> T.secondary
        }
        // The icon carries the label as its description because the text label is absent while the
        // rail is collapsed.
        Icon(item.icon, contentDescription = stringResource(item.label), tint = tint, modifier = Modifier.size(26.dp))
        // Label and equalizer are drawn only when the rail is expanded; collapsed rows show just
        // the icon.
        if (expanded) {
            Spacer(Modifier.width(14.dp))
            Text(
                stringResource(item.label),
                color = tint,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Black when focused to match the white row, accent otherwise.
            if (playing) EqualizerBars(tint = if (focused) Color.Black else T.accent)
        }
    }
}

/** The episode's mini player while an episode plays, else the station's, in the same form. */
@Composable
private fun MiniPlayer() {
    // Reads the same flows as the layout, so it switches form as soon as an episode starts or
    // ends.
    val station by RadioController.station.collectAsState()
    val episode by RadioController.episode.collectAsState()
    // An episode takes precedence over a station; with both null this draws nothing.
    episode?.let { EpisodeMiniPlayer(it) } ?: station?.let { StationMiniPlayer(it) }
}

/** Art, name, what plays now or the error, and play/pause or retry; a tap opens the full player. */
@Composable
private fun StationMiniPlayer(station: Station) {
    val isPlaying by RadioController.isPlaying.collectAsState()
    val buffering by RadioController.buffering.collectAsState()
    val error by RadioController.error.collectAsState()
    val nowPlaying by RadioController.nowPlaying.collectAsState()
    val shape = RoundedCornerShape(14.dp)
    // A tap anywhere on the row sets showPlayer, which TunrApp answers by drawing NowPlayingScreen
    // over everything.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .clip(shape)
            .background(T.elevated)
            .tvClickable(shape, 1f) { AppState.showPlayer = true }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StationArt(station, Modifier.size(44.dp), 8.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(station.displayName, color = T.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Error text wins; otherwise the now-playing line, falling back to the station's place
            // line when nowPlaying is null.
            Text(
                if (error) stringResource(R.string.station_unreachable) else nowPlaying?.line ?: station.placeLine(),
                color = if (error) T.live else T.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            // Drawn before the button in the same Box, so the ring circles the icon; it is hidden
            // on error because the retry icon replaces pause.
            if (buffering && !error) CircularProgressIndicator(Modifier.size(40.dp), color = T.accent, strokeWidth = 2.dp)
            CircleIconButton(
                icon = when {
                    // On error the button shows Refresh and its click calls retry instead of
                    // togglePlay.
                    error -> Icons.Rounded.Refresh
                    // Buffering counts as playing, so Pause shows while a stream loads and a tap
                    // can stop it.
                    isPlaying || buffering -> Icons.Rounded.Pause
                    else -> Icons.Rounded.PlayArrow
                },
                contentDescription = stringResource(if (error) R.string.retry else if (isPlaying || buffering) R.string.pause else R.string.play),
                size = 40.dp,
                background = Color.Transparent,
            ) { if (error) RadioController.retry() else RadioController.togglePlay() }
        }
    }
}

/**
 * The app's root: the stage (splash, the first country choice, then the tabs), the top of [Nav]'s
 * stack over the tabs, and the full player over everything. Back closes the player, then the top
 * route; with neither open it leaves the app.
 */
@Composable
fun TunrApp() {
    // Enabled only while the player or a route is open; otherwise Back falls through to the
    // system. With the player open over two routes, the first Back closes the player and the next
    // two pop the routes.
    BackHandler(AppState.showPlayer || Nav.stack.isNotEmpty()) {
        if (AppState.showPlayer) AppState.showPlayer = false else Nav.pop()
    }
    // Keyed on stage, so it reruns on every stage change, but the callback fires only on reaching
    // MAIN.
    LaunchedEffect(AppState.stage) {
        if (AppState.stage == AppState.Stage.MAIN) AppState.onReachedMain?.invoke()
    }
    when (AppState.stage) {
        AppState.Stage.SPLASH -> Splash()
        // Embedded in the flow: picking a country moves straight to the tabs.
        AppState.Stage.COUNTRY -> CountryPickerScreen(embedded = true, onPicked = { AppState.stage = AppState.Stage.MAIN })
        AppState.Stage.MAIN -> Box(Modifier.fillMaxSize()) {
            // The tabs stay composed under any open route, so they keep their state and return
            // unchanged when the route closes.
            MainScreen()
            // Only the top entry is drawn; key(entry.id) gives each entry its own composition, so
            // a new route of the same type starts fresh, and closing by id removes exactly that
            // entry.
            Nav.stack.lastOrNull()?.let { entry ->
                key(entry.id) {
                    // The route takes the taps on its empty space too, so none reaches the tabs under it.
                    Box(Modifier.fillMaxSize().background(T.bg).pointerInput(Unit) {}) { RouteScreen(entry.route) { Nav.close(entry.id) } }
                }
            }
            // Composed last inside the Box, so the full player sits above both the tabs and any
            // route.
            if (AppState.showPlayer) NowPlayingScreen(onClose = { AppState.showPlayer = false })
        }
    }
}

/** The logo, with the intro tune when Settings.introMusic is on; then the country choice or the tabs. */
@Composable
private fun Splash() {
    // Needed for MediaPlayer.create inside the effect.
    val context = LocalContext.current
    // Runs once per time the splash enters composition; leaving cancels it.
    LaunchedEffect(Unit) {
        // MediaPlayer.create can return null, so start and release run only on a created player;
        // with introMusic off there is no player at all.
        val tune = if (Library.settings.value.introMusic) MediaPlayer.create(context, R.raw.tunr_tune)?.apply { start() } else null
        // Released also when the splash goes early (a recreate), so the player never leaks.
        try { delay(1_500) } finally { tune?.release() }
        // Reached only if the 1.5 s delay completes; no saved country sends the user to the
        // country choice first.
        AppState.stage = if (Library.country.value == null) AppState.Stage.COUNTRY else AppState.Stage.MAIN
    }
    Box(Modifier.fillMaxSize().background(T.bg), contentAlignment = Alignment.Center) {
        TunrLogo(40.sp)
    }
}

/**
 * Maps each route to its screen and hands it onClose; as an expression-bodied when, it must be
 * exhaustive, so an unmatched route fails to compile.
 */
@Composable
private fun RouteScreen(route: Route, onClose: () -> Unit) = when (route) {
    is Route.Grid -> StationGridScreen(route.source, onClose)
    is Route.StationDetail -> StationDetailScreen(route.station, onClose)
    // Object routes without data match by equality rather than by is.
    Route.Music -> MusicScreen(onClose)
    Route.NewsTalk -> NewsTalkScreen(onClose)
    Route.Languages -> LanguagesScreen(onClose)
    Route.Regions -> RegionsScreen(onClose)
    // Not embedded: a pick or Back closes this route instead of changing the stage.
    Route.CountryPicker -> CountryPickerScreen(embedded = false, onPicked = onClose, onBack = onClose)
    // Unlike the Settings tab, the route form gets a close action.
    Route.Settings -> SettingsScreen(onClose)
    Route.PodcastsHome -> PodcastsHomeScreen(onClose)
    is Route.PodcastGenre -> PodcastGenreScreen(route.genreId, onClose)
    is Route.PodcastDetail -> PodcastDetailScreen(route.podcast, onClose)
    is Route.EpisodeDetail -> EpisodeDetailScreen(route.episode, route.queue, onClose)
}
