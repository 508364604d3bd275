package nl.alterex.tunr.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Podcast

// The PodcastRowSection composable lays out a section header and a horizontal row
// of podcasts, an error with retry, or a loading skeleton.
@Composable
fun PodcastRowSection(
    title: String,
    state: LoadState<List<Podcast>>?,
    localPodcasts: List<Podcast>? = state?.value,
    onAction: (() -> Unit)? = null,
    highlighted: Boolean = false,
    firstItemFocus: FocusRequester? = null,
) {
    // The header is skipped entirely in two cases: when there is no state and no local items, and
    // when loading finished with nothing to show. A header with an error or a skeleton appears
    // only while state is non-null and has no value.
    when {
        state == null && localPodcasts.isNullOrEmpty() -> Unit // section disabled
        // Loaded, but nothing to show.
        state?.value != null && localPodcasts.isNullOrEmpty() -> Unit
        else -> Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            // The action is dropped when there are no items, so it is offered only beside a
            // populated row.
            SectionHeader(
                title = title,
                onAction = if (localPodcasts.isNullOrEmpty()) null else onAction,
            )
            Spacer(Modifier.height(10.dp))
            // The skeleton covers a state that has no value and has not failed.
            when {
                // A non-empty local list wins over the error and loading branches, so a failed
                // refresh still shows the items already held instead of the retry message.
                !localPodcasts.isNullOrEmpty() -> {
                    // On TV the row gets extra vertical padding so focused items have room.
                    LazyRow(
                        contentPadding = PaddingValues(
                            horizontal = Dims.edge,
                            vertical = if (Device.isTV) 10.dp else 0.dp,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
                    ) {
                        // Keys come from podcast.id, so duplicate ids in the list make the lazy
                        // row throw.
                        itemsIndexed(localPodcasts, key = { _, podcast -> podcast.id }) { index, podcast ->
                            PodcastItem(
                                podcast = podcast,
                                highlighted = highlighted,
                                modifier = if (index == 0 && firstItemFocus != null) {
                                    // Only the first item gets the requester, so requesting focus
                                    // lands at the start of the row.
                                    Modifier.focusRequester(firstItemFocus)
                                } else {
                                    Modifier
                                },
                            )
                        }
                    }
                }
                // Distinct error state with a retry button (not styled as an empty list).
                state?.failed == true -> ErrorRetry(
                    message = stringResource(R.string.error_loading_podcasts),
                    canRetry = true,
                    onRetry = state.retry,
                )
                else -> SkeletonRow()
            }
        }
    }
}
