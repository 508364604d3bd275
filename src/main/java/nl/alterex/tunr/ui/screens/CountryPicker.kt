/*
 * Shows a searchable country chooser and stores the chosen country in Library. The country list
 * comes from RadioBrowser through rememberLoad and is filtered in memory on each query change
 * using fold. The device's own country is offered as a suggestion while the query is blank. Phones
 * get a LazyColumn of rows under group labels, and TV gets a flat LazyVerticalGrid of cards. Both
 * routes end in pick, which saves the country before calling onPicked.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import java.text.Normalizer
import nl.alterex.tunr.Device
import nl.alterex.tunr.LocaleHelper
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Country
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.SkeletonList
import nl.alterex.tunr.ui.TopBar
import nl.alterex.tunr.ui.stationCount
import nl.alterex.tunr.ui.rememberLoad
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.tvClickable

@Composable
fun CountryPickerScreen(embedded: Boolean, onPicked: () -> Unit, onBack: (() -> Unit)? = null) {
    // The Unit key loads the list once for this composition, and the result's value, loading,
    // failed and retry drive the branches below.
    val countries = rememberLoad(Unit) { RadioBrowser.countries() }
    var query by rememberSaveable { mutableStateOf("") }
    val current by Library.country.collectAsState()
    val deviceCountry = remember { LocaleHelper.deviceCountry() }

    val all = countries.value.orEmpty()
    // A row matches if the folded query is inside the folded localized or native name, or equals
    // the code ignoring case. For example, "cote" matches "Côte d'Ivoire", while "N" alone matches
    // a code only through a name, because the code must match in full.
    val filtered = remember(all, query) {
        val q = fold(query)
        if (q.isEmpty()) all
        else all.filter { fold(it.localizedName).contains(q) || fold(it.name).contains(q) || it.code.equals(q, true) }
    }
    // Suggestions appear only when the query is blank, so a search never shows a suggestion that
    // might not match the text.
    val suggested = remember(all, query) {
        if (query.isBlank())
            all.filter { it.code.equals(deviceCountry, true) }
        else emptyList()
    }

    // The country is stored first, so whatever onPicked navigates to already sees the new value in
    // Library.country.
    fun pick(c: Country) {
        Library.setCountry(c)
        onPicked()
    }

    // The key flips from false to true once countries arrive, so the requester is tied to the
    // loaded state. In list mode it reaches only ErrorRetry, since rows get a null requester.
    val focus = rememberInitialFocus(key = all.isNotEmpty())

    Column(
        modifier = Modifier.fillMaxSize().background(T.bg).statusBarsPadding(),
    ) {
        // A standalone screen with a back action gets a TopBar, while an embedded one, or one
        // without onBack, gets a large heading with the subtitle beneath it.
        if (embedded || onBack == null) {
            Column(Modifier.fillMaxWidth().padding(horizontal = Dims.edge, vertical = 16.dp)) {
                Text(stringResource(R.string.choose_country), style = heading(if (Device.isTV()) 36.sp else 30.sp))
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.choose_country_subtitle), color = T.secondary, fontSize = 15.sp)
            }
        } else {
            TopBar(stringResource(R.string.choose_country), onClose = onBack)
        }

        // This is the exact opposite of the check above, so the subtitle shows exactly once in
        // either layout.
        if (!embedded && onBack != null) {
            Text(stringResource(R.string.choose_country_subtitle), color = T.secondary, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = Dims.edge))
        }
        SearchField(query, { query = it }, stringResource(R.string.search_country),
            modifier = Modifier.padding(horizontal = Dims.edge, vertical = 12.dp).widthIn(max = 640.dp))

        when {
            // The skeleton and error views show only when nothing has loaded yet, so a reload or a
            // failure keeps showing the list that is already there.
            countries.loading && all.isEmpty() -> SkeletonList(10)
            countries.failed && all.isEmpty() -> ErrorRetry(focusRequester = focus, onRetry = countries.retry)
            // On TV the first cell of the grid gets the FocusRequester, so the initial focus lands
            // there.
            Device.isTV() -> CountryGrid(suggested, filtered, current?.code, focus, ::pick)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
                if (suggested.isNotEmpty()) {
                    item { GroupLabel(stringResource(R.string.suggested)) }
                    // With a blank query the suggested country also appears in the full list, so
                    // the "s" prefix keeps its key distinct from that second entry.
                    items(suggested, key = { "s" + it.code }) { c ->
                        CountryRow(c, current?.code == c.code, null) { pick(c) }
                    }
                }
                item { GroupLabel(stringResource(R.string.all_countries)) }
                // Each item is keyed by country code, so the codes in the list are expected to be
                // unique.
                items(filtered, key = { it.code }) { c ->
                    CountryRow(c, current?.code == c.code, null) { pick(c) }
                }
                // An empty result still shows a message, so the list area is not blank after a
                // search with no matches.
                // Empty-state message for the list. It fills the width so the centered text sits in
                // the middle of the row.
                if (filtered.isEmpty()) item {
                    Text(
                        text = stringResource(R.string.no_results),
                        color = T.secondary,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp)
                    )
                }
            }
        }
    }
}

/**
 * The label is upper-cased at draw time, so string resources can stay in normal case.
 */
@Composable
private fun GroupLabel(s: String) = Text(
    s.uppercase(), color = T.secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
    modifier = Modifier.padding(start = Dims.edge, end = Dims.edge, top = 16.dp, bottom = 6.dp),
)

@Composable
private fun CountryRow(country: Country, selected: Boolean, focus: FocusRequester?, onClick: () -> Unit) {
    // The outer padding of Dims.edge minus 8dp and the inner 8dp add up to Dims.edge, so content
    // lines up with the headings while the focus shape reaches 8dp past it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dims.edge - 8.dp)
            .tvClickable(RoundedCornerShape(12.dp), focusRequester = focus, scale = 1.02f, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(country.flag, fontSize = 30.sp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(country.localizedName, color = T.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(stationCount(country.stationCount), color = T.secondary, fontSize = 13.sp)
        }
        // The check mark has no content description, so it adds nothing for screen readers.
        if (selected) Icon(Icons.Rounded.Check, null, tint = T.accent)
    }
}

/** TV layout: suggested countries first, then the rest, in one flat grid. */
@Composable
private fun CountryGrid(suggested: List<Country>, others: List<Country>, currentCode: String?, focus: FocusRequester, onPick: (Country) -> Unit) {
    // Suggested entries go first and are removed from the rest, so no code appears twice under the
    // code-only keys. With suggested [NL] and others [DE, NL], ordered becomes [NL, DE].
    val ordered = suggested + others.filter { o -> suggested.none { it.code == o.code } }
    // Adaptive(170.dp) fits as many columns as allow at least 170dp each. A 720dp content width
    // gives three columns, because four would need 4×170 + 3×16 = 728dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(170.dp),
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(horizontal = Dims.edge, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The empty-state message spans the full row width instead of taking a single grid cell;
        // unlike the list's, it has no fillMaxWidth.
        if (ordered.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = stringResource(R.string.no_results),
                color = T.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(32.dp)
            )
        }
        items(ordered, key = { it.code }) { country ->
            // Only the cell equal to the first entry gets the focus requester.
            val areEqual = country == ordered.firstOrNull()
            val shape = RoundedCornerShape(Dims.cardRadius)
            val requester = if (areEqual) focus else null
            // Remembering on onPick and country reuses the same click handler across
            // recompositions of a cell.
            val onClick = remember(onPick, country) { CountryPick(onPick, country) }
            // The background comes after tvClickable and before padding, so the selected tint
            // fills the whole card, including its 16dp inset.
            val modifier1 = Modifier.tvClickable(shape, focusRequester = requester, onClick = onClick)
                .background(if (country.code == currentCode) T.elevated else T.surface)
                .padding(16.dp)
            Column(
                modifier = modifier1,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The flag is drawn as text, so its look depends on the device's emoji font.
                Text(text = country.flag, fontSize = 44.sp)
                Spacer(Modifier.height(6.dp))
                Text(
                    text = country.localizedName,
                    color = T.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = stationCount(country.stationCount),
                    color = T.secondary,
                    fontSize = 12.sp,
                )
                // The selected card shows both the elevated background and a smaller 18dp check
                // under the station count.
                if (country.code == currentCode) {
                    Box(
                        modifier = Modifier.padding(top = 4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Check,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = T.accent,
                        )
                    }
                }
            }
        }
    }
}

/** Trims, lower-cases and strips diacritics so searches match regardless of accents. */
fun fold(s: String): String =
    Normalizer.normalize(s.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
