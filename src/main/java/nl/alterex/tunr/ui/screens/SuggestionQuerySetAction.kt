package nl.alterex.tunr.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Same effect as QuerySetAction, used for suggestion entries.
 */
private class SuggestionQuerySetAction(private val s: String, private val query: MutableState<String>) : () -> Unit {
    override fun invoke() { query.value = s }
}
