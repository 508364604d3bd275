package nl.alterex.tunr.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Clicking copies the captured string into the shared query state.
 */
private class QuerySetAction(private val s: String, private val query: MutableState<String>) : () -> Unit {
    override fun invoke() { query.value = s }
}
