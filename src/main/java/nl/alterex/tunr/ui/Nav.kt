package nl.alterex.tunr.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Podcast
import nl.alterex.tunr.data.Station

/**
 * Stack-based navigation. Each pushed route is its own entry, so the same
 * item reached from two places is two independent entries, and Back follows
 * the actual history.
 */
object Nav {
    data class Entry(val id: Long, val route: Route)

    /**
     * Ids only grow, so a closed entry's id is never reused and a stale close(id) removes nothing.
     */
    private var counter = 0L
    val stack: SnapshotStateList<Entry> = mutableStateListOf()
    /** Focus to give back when the entry with that id is closed from the top. */
    private val returnFocus = HashMap<Long, FocusRequester>()

    /** Re-pushing the route already on top is a no-op. */
    fun push(route: Route) {
        // Comparison uses data class equality, so an equal route built from a fresh object still
        // counts as the top.
        if (stack.lastOrNull()?.route == route) return
        ++counter
        // The focus holder is saved before the push, so closing the new entry can return focus to
        // where it came from.
        FocusMemory.current?.let { returnFocus[counter] = it }
        stack += Entry(counter, route)
    }

    fun station(s: Station) = push(Route.StationDetail(s))
    fun grid(source: GridSource) = push(Route.Grid(source))
    fun podcast(p: Podcast) = push(Route.PodcastDetail(p))
    fun episode(e: Episode, queue: List<Episode> = listOf(e)) = push(Route.EpisodeDetail(e, queue))

    /** Back: close the top route, if any. */
    fun pop(): Boolean {
        val top = stack.lastOrNull() ?: return false
        close(top.id)
        return true
    }

    /** Removes the entry with [id]; restores the saved focus only if it was on top. */
    fun close(id: Long) {
        val wasTop = stack.lastOrNull()?.id == id
        // The saved focus is dropped even when the entry is not on top, so the map never keeps
        // requesters for removed entries.
        val requester = returnFocus.remove(id)
        stack.removeAll { it.id == id }
        if (wasTop && requester != null) {
            FocusMemory.restore(requester)
        }
    }

    /**
     * Clears saved focus too, and no focus is restored.
     */
    fun clear() {
        stack.clear()
        returnFocus.clear()
    }
}
