package nl.alterex.tunr.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Podcasts
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Podcast

// Overflow menu for a podcast: opens the podcast, or follows / unfollows it.
@Composable
fun PodcastMenu(podcast: Podcast, expanded: Boolean, onDismiss: () -> Unit) {
    // Follow state is matched by id, not by object equality, so a Podcast instance that differs
    // from the stored one still counts as followed. Collecting the flow recomposes the menu when
    // the followed list changes.
    val followed = Library.followedPodcasts.collectAsState().value.any { it.id == podcast.id }
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        containerColor = T.elevated
    ) {
        // Each item dismisses the menu before acting.
        DropdownMenuItem(
            text = { Text("Open show") },
            onClick = { onDismiss(); Nav.podcast(podcast) },
            leadingIcon = { Icon(Icons.Outlined.Podcasts, null, tint = T.textPrimary) }
        )
        // Label and icon both read the same followed flag, so "Unfollow" always pairs with Close
        // and "Follow" with Add.
        DropdownMenuItem(
            text = { Text(if (followed) "Unfollow" else "Follow") },
            onClick = { onDismiss(); Library.toggleFollow(podcast) },
            leadingIcon = {
                Icon(
                    if (followed) Icons.Outlined.Close else Icons.Outlined.Add,
                    null, tint = T.textPrimary,
                )
            },
        )
    }
}
