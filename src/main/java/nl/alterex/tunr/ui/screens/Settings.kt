/*
 * Builds the settings screen: SettingsScreen collects the library's settings and selected country
 * as Compose state, lays out a lazy list of grouped rows, and keeps the key of any open dialog in
 * saveable state. Switch rows write to Library directly. Other rows navigate, call openUrl or set
 * the dialog key, and the when block at the end of SettingsScreen renders the matching confirm or
 * choice dialog, which writes through Library and then clears the key. A language change also
 * recreates the hosting activity, found by walking the context's wrapper chain. The private
 * composables give every row the same clickable tvClickable styling inside titled, width-capped
 * groups.
 */
package nl.alterex.tunr.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import nl.alterex.tunr.BuildConfig
import nl.alterex.tunr.Device
import nl.alterex.tunr.LocaleHelper
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.SelectedCountry
import nl.alterex.tunr.data.Settings
import nl.alterex.tunr.data.Stats
import nl.alterex.tunr.data.flagEmoji
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.Route
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.TopBar
import nl.alterex.tunr.ui.bottomContentPadding
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.tvClickable

/**
 * onBack chooses the header: with a callback the screen gets a TopBar with back navigation, and
 * with null it gets a large plain heading in its place.
 */
@Composable
fun SettingsScreen(onBack: (() -> Unit)?) {
    val context = LocalContext.current
    // The State objects themselves, not their values, are handed to populateSettings, so each list
    // item reads .value while it composes and picks up later changes.
    val settingsState = Library.settings.collectAsState()
    val settings by settingsState
    val countryState = Library.country.collectAsState()
    val selectedCountry by countryState
    // Holds one of "language", "sleep", "recents" or "favorites". rememberSaveable
    // keeps the open dialog across configuration changes, including the recreate() triggered by a
    // language change. A key without a branch in the when below shows nothing.
    val dialogState = rememberSaveable { mutableStateOf<String?>(null) }   // key of the open dialog, or null
    var dialog by dialogState
    val focus = rememberInitialFocus()
    // With no selected country, the row falls back to the device's country code from LocaleHelper.
    val countryCode = selectedCountry?.code ?: LocaleHelper.deviceCountry()
    Column(Modifier.fillMaxSize().background(T.bg).statusBarsPadding()) {
        if (onBack != null) TopBar(stringResource(R.string.settings), onBack) else Text(
            stringResource(R.string.settings),
            Modifier.padding(start = Dims.edge, top = 24.dp, end = 0.dp, bottom = 8.dp),
            style = heading(34.sp)
        )

        LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(start = Dims.edge, top = 0.dp, end = Dims.edge, bottom = bottomContentPadding)) {
            // Fills the settings list with its item groups.
            populateSettings(
                countryCode = countryCode,
                requester = focus,
                dialogState = dialogState,
                countryState = countryState,
                settingsState = settingsState,
                context = context,
                scope = this,
            )
        }
    }

    // Every confirm, pick and dismiss callback sets dialog back to null, which removes the dialog
    // on the next composition, and the clear actions run before that reset. The sleep options
    // travel as string keys and are turned back into Int on pick. With defaultSleepMinutes = 30
    // the selected key is "30" and that row gets the check, while a stored value outside 0, 15, 30
    // and 60 leaves every row unchecked.
    when (dialog) {
        "recents" -> ConfirmDialog(stringResource(R.string.clear_recents), stringResource(R.string.clear_recents_confirm),
            onConfirm = { Library.clearRecents(); dialog = null }, onDismiss = { dialog = null })
        "favorites" -> ConfirmDialog(stringResource(R.string.clear_favorites), stringResource(R.string.clear_favorites_confirm),
            onConfirm = { Library.clearFavorites(); dialog = null }, onDismiss = { dialog = null })
        "sleep" -> ChoiceDialog(
            title = stringResource(R.string.default_sleep_timer),
            options = listOf(0, 15, 30, 60).map { it.toString() to sleepLabelPlain(it) },
            selected = settings.defaultSleepMinutes.toString(),
            onDismiss = { dialog = null },
            onPick = { v -> dialog = null; Library.updateSettings { it.copy(defaultSleepMinutes = v.toInt()) } }
        )
        "language" -> {
            // The keys match the ones languageLabel recognizes. The two named languages are fixed
            // strings, so each is listed in its own language whatever the current locale.
            val opts = listOf("system" to stringResource(R.string.language_system), "nl" to "Nederlands", "en" to "English")
            ChoiceDialog(
                title = stringResource(R.string.language),
                options = opts,
                selected = settings.language,
                onDismiss = { dialog = null },
                onPick = { v ->
                    dialog = null
                    if (v != settings.language) {
                        // Picking the language that is already active only closes the dialog.
                        // Otherwise the setting update is requested first and the activity is
                        // recreated afterwards.
                        Library.updateSettings { it.copy(language = v) }
                        // If no Activity is found in the context chain, the setting is still
                        // stored but nothing is recreated.
                        context.findActivity()?.recreate()
                    }
                }
            )
        }
    }
}

/** The groups of the settings list, reading the screen's current values from its states. */
private fun populateSettings(
    countryCode: String,
    requester: FocusRequester,
    dialogState: MutableState<String?>,
    countryState: State<SelectedCountry?>,
    settingsState: State<Settings>,
    context: Context,
    scope: LazyListScope,
) {
    /*
     * Group for country, language, default sleep timer and autoplay, reading current values from the
     * given states on each composition; the intro tune's switch follows autoplay's.
     */
    scope.item {
        Group(title = stringResource(R.string.settings_general)) {
            // The country row is the only one given the requester from rememberInitialFocus, so it
            // receives focus when the screen opens. The name passed to localizedCountryName falls
            // back to the code itself when no country is selected.
            SettingRow(title = stringResource(R.string.country), value = flagEmoji(countryCode) + " " + localizedCountryName(countryCode, countryState.value?.name ?: countryCode), requester = requester, onClick = { Nav.push(Route.CountryPicker) })
            // The language and sleep rows only set the dialog key; SettingsScreen's when block
            // shows the dialog and performs the write.
            SettingRow(title = stringResource(R.string.language), value = languageLabel(settingsState.value.language), onClick = { dialogState.value = "language" })
            SettingRow(title = stringResource(R.string.default_sleep_timer), value = sleepLabel(settingsState.value.defaultSleepMinutes), onClick = { dialogState.value = "sleep" })
            // Each switch passes a copy transform to updateSettings that changes only its own
            // field, so the other settings keep whatever values they hold at update time.
            SwitchRow(title = stringResource(R.string.autoplay_last), checked = settingsState.value.autoplayLast, onCheckedChange = { Library.updateSettings { current -> current.copy(autoplayLast = it) } })
            SwitchRow(title = stringResource(R.string.intro_music), checked = settingsState.value.introMusic, onCheckedChange = { Library.updateSettings { current -> current.copy(introMusic = it) } })
        }
    }
    scope.item {
        Group(title = stringResource(R.string.settings_library)) {
            SettingRow(title = stringResource(R.string.clear_recents), value = null, destructive = true, onClick = { dialogState.value = "recents" })
            SettingRow(title = stringResource(R.string.clear_favorites), value = null, destructive = true, onClick = { dialogState.value = "favorites" })
        }
    }
    scope.item {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Group(stringResource(R.string.settings_privacy)) {
                SwitchRow(title = stringResource(R.string.share_stats), checked = settingsState.value.shareStats, onCheckedChange = {
                    Library.updateSettings { current -> current.copy(shareStats = it) }
                    if (it) {
                        // The ping is attempted only when sharing is switched on, right after the
                        // update is requested. Switching it off makes no Stats call from here.
                        Stats.pingIfDue(context)
                    }
                })
            }
            // The footer sits outside the Group, below its rounded surface. It is capped at the
            // same 720dp as the groups so it lines up with them on wide screens.
            Text(
                stringResource(R.string.share_stats_footer),
                modifier = Modifier.widthIn(max = 720.dp).padding(start = 4.dp, top = 8.dp, end = 4.dp),
                color = T.secondary,
                fontSize = 12.sp, lineHeight = 16.sp
            )
        }
    }
    scope.item {
        Group(stringResource(R.string.about)) {
            // The value formats the version name and code into one string. No chevron and an empty
            // onClick make this row plain information.
            SettingRow(
                title = stringResource(R.string.version),
                value = stringResource(R.string.version_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                showChevron = false,
                onClick = {}
            )
            // On TV the three web rows are left out entirely. remember(context) keeps each click
            // lambda the same instance across recompositions until the context changes.
            if (!Device.isTV) {
                SettingRow(stringResource(R.string.website), null, onClick = remember(context) { { openUrl(context, "https://radioapp.example") } })
                SettingRow(stringResource(R.string.privacy), null, onClick = remember(context) { { openUrl(context, "https://radioapp.example/privacy/") } })
                SettingRow(stringResource(R.string.terms), null, onClick = remember(context) { { openUrl(context, "https://radioapp.example/voorwaarden/") } })
            }
            // On TV the credit shows the source's name as its value instead of a chevron, and its
            // click does nothing. Elsewhere it opens the source's site.
            SettingRow(
                title = stringResource(R.string.station_data_credit),
                value = if (Device.isTV) "radio-browser.info" else null,
                showChevron = !Device.isTV(),
                onClick = remember(context) { { if (!Device.isTV) openUrl(context, "https://www.radio-browser.info") } }
            )
        }
    }
    /*
     * Settings list item that wraps the discover content in a titled group.
     * Shows the more-apps card; on TV its click does nothing.
     */
    scope.item {
        Group(stringResource(R.string.discover_more)) {
            MoreAppsCard(onClick = remember(context) { { if (!Device.isTV) openUrl(context, "https://appmaker.example") } })
        }
    }
}

/**
 * Any value other than "nl" or "en", including "system", is shown as the system-language label.
 */
@Composable private fun languageLabel(v: String): String = when (v) {
    "nl" -> "Nederlands"; "en" -> "English"; else -> stringResource(R.string.language_system)
}
/**
 * The settings row and the sleep dialog show the same text, since both go through sleepLabelPlain.
 */
@Composable private fun sleepLabel(min: Int): String =
    sleepLabelPlain(min)
/**
 * Zero or negative minutes show as off; 15 shows the minutes_n string formatted with 15.
 */
@Composable private fun sleepLabelPlain(min: Int): String =
    if (min <= 0) stringResource(R.string.off) else stringResource(R.string.minutes_n, min)

/**
 * The title takes the remaining width and wraps to two lines, while the value is capped at 220dp
 * on one line, both ellipsized. Destructive rows are tinted with T.live, and they never get a
 * chevron, just like rows with showChevron = false.
 */
@Composable
private fun SettingRow(title: String, value: String?, destructive: Boolean = false, showChevron: Boolean = true, requester: FocusRequester? = null, onClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth()
                .tvClickable(focusRequester = requester, shape = RoundedCornerShape(12.dp), scale = 1.02f, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, Modifier.weight(1f), color = if (destructive) T.live else T.text, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (value != null) { Spacer(Modifier.width(8.dp)); Text(value, Modifier.widthIn(max = 220.dp), color = T.secondary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            if (showChevron && !destructive) Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = T.secondary)
        }
}

/**
 * Locale.ROOT keeps the uppercased heading independent of the device locale's case rules. clip
 * comes before background so the surface behind the rows gets rounded corners.
 */
@Composable
private fun Group(title: String, content: @Composable () -> Unit) {
    Column(Modifier.widthIn(max = 720.dp).fillMaxWidth().padding(top = 20.dp)) {
        Text(title.uppercase(Locale.ROOT), Modifier.padding(start = 4.dp, bottom = 8.dp), color = T.secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(T.surface)) { content() }
    }
}

/** "Meer apps"-kaart onderaan de instellingen. */
@Composable
private fun MoreAppsCard(onClick: () -> Unit) {
    // The icon tile is drawn in code as a 2×2 grid of white 10dp squares on an accent gradient.
    // The "view" label on the right is hidden on TV, where the card's click does nothing.
    Row(
        Modifier.fillMaxWidth().tvClickable(shape = RoundedCornerShape(12.dp), scale = 1.02f, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)).background(Brush.linearGradient(listOf(T.accent, T.accent2))), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                repeat(2) { Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) { repeat(2) { Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(Color.White)) } } }
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.more_apps), color = T.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.more_apps_sub), color = T.secondary, fontSize = 13.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (!Device.isTV()) Text(stringResource(R.string.view), color = T.accent2, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("apps.example", color = T.secondary, fontSize = 11.sp)
        }
    }
}

/**
 * The whole row toggles by calling onCheckedChange(!checked). The Switch gets null, so it only
 * displays the state and takes no input of its own. Role.Switch lets accessibility services
 * announce the row as a switch.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
        Row(
            Modifier.fillMaxWidth().tvClickable(shape = RoundedCornerShape(12.dp), scale = 1.02f, role = Role.Switch) { onCheckedChange(!checked) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, Modifier.weight(1f), color = T.text, fontSize = 16.sp)
            Switch(checked=checked, onCheckedChange=null, colors= SwitchDefaults.colors(checkedThumbColor=Color.White, checkedTrackColor=T.accent, uncheckedThumbColor=T.secondary, uncheckedTrackColor=T.elevated, uncheckedBorderColor=T.stroke))
        }
}

/** Eenkeuze-dialoog met radio-achtige rijen; werkt met toetsenbord/afstandsbediening. */
@Composable
private fun ChoiceDialog(title: String, options: List<Pair<String, String>>, selected: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = heading(20.sp)) },
        text = {
            Column {
                // Only the first option receives the initial focus requester, so a remote or
                // keyboard starts at the top of the list.
                val first = rememberInitialFocus()
                options.forEachIndexed { i, (value, label) ->
                    Row(
                        Modifier.fillMaxWidth().tvClickable(focusRequester = if (i == 0) first else null, shape = RoundedCornerShape(10.dp), scale = 1.02f) { onPick(value) }
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(label, Modifier.weight(1f), color = T.text, fontSize = 16.sp)
                        // Unselected rows get an empty 24dp box in place of the check icon, so
                        // every label keeps the same width.
                        if (value == selected) Icon(Icons.Rounded.Check, null, tint = T.accent) else Box(Modifier.size(24.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        containerColor = T.elevated
    )
}

/**
 * Unwraps baseContext step by step until an Activity turns up. It returns null once the chain
 * reaches a context that is not a ContextWrapper, and the language change above then skips the
 * recreate.
 */
fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
