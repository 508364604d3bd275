package nl.alterex.tunr.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Podcast

// ─── Podcast components ──────────────────────────────────────

@Composable
fun PodcastRowSection(
    title: String,
    state: LoadState<List<Podcast>>?,
    emptyHint: String? = null,
    /** When non-null this entry replaces [state]'s items (search-filtered). */
    itemsOverride: List<Podcast>? = null,
    filterActive: Boolean = false,
) {
    // The override wins even when empty, so a search that matches nothing yields an empty list
    // rather than falling back to the loaded items.
    val items = itemsOverride ?: state?.value
    // Nothing to show: suppress the whole section (search/empty state handles it).
    if (state == null && items.isNullOrEmpty()) return
    // A loaded but empty list with no hint has nothing useful to show; with a hint the section
    // stays so the hint branch below can render.
    if (state != null && state.value != null && items.isNullOrEmpty() && emptyHint == null) return
    Column(Modifier.fillMaxWidth()) {
        SectionHeader(title)
        Spacer(Modifier.height(Dims.gap))
        when {
            !items.isNullOrEmpty() -> LazyRow(
                contentPadding = PaddingValues(horizontal = Dims.edge, vertical = if (Device.isTV) 10.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
            ) {
                // Keys by collectionId, so duplicate ids in the list would clash as LazyRow keys.
                items(items = items, key = { it.collectionId }) { podcast ->
                    PodcastCard(podcast)
                }
            }
            // Still loading (value null, not failed) shows placeholders; a failed state falls
            // through to the hint or error branches.
            state != null && !state.failed -> {
                SkeletonRow()
            }
            emptyHint != null -> {
                ErrorRetry(
                    title = stringResource(R.string.subscriptions_empty_title),
                    message = emptyHint,
                    failed = false,
                )
            }
            // While a filter is active and no loaded list exists, a skeleton is shown instead of
            // an error.
            filterActive -> {
                SkeletonRow()
            }
            else -> {
                // With a null state the retry is a no-op lambda, so the button does nothing.
                ErrorRetry(
                    title = stringResource(R.string.error_loading_podcasts),
                    failed = true,
                    retry = state?.retry ?: {},
                )
            }
        }
    }
}

@Composable
fun EpisodeRowSection(
    title: String,
    state: LoadState<List<Episode>>?,
    items: List<Episode>? = state?.value,
) {
    // Nothing to show: hide the whole section.
    if (state == null && items.isNullOrEmpty()) return
    // Unlike PodcastRowSection there is no empty hint, so a loaded empty list always hides the
    // section.
    if (state != null && state.value != null && items.isNullOrEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        SectionHeader(title)
        Spacer(Modifier.height(10.dp))
        when {
            !items.isNullOrEmpty() -> LazyRow(
                contentPadding = PaddingValues(horizontal = Dims.edge, vertical = if (Device.isTV) 10.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
            ) {
                // Keys by episode id; two episodes sharing an id would clash as keys.
                itemsIndexed(
                    items = items,
                    key = { _, ep -> ep.id },
                ) { _, ep ->
                    EpisodeRow(ep)
                }
            }
            state != null && !state.failed -> {
                SkeletonRow()
            }
            else -> {
                ErrorRetry(
                    title = stringResource(R.string.error_loading_podcasts),
                    failed = true,
                    retry = state?.retry ?: {},
                )
            }
        }
    }
}
