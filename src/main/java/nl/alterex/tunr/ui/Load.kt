/*
 * A load is either in progress, done with a value, or failed.
 */
package nl.alterex.tunr.ui

sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ok<T>(val value: T) : Load<T>
    data class Failed(val error: Throwable) : Load<Nothing>
}
