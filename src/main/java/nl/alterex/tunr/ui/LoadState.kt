/*
 * Pairs a Load with a retry action and flattens its state.
 */
package nl.alterex.tunr.ui

/** Ergonomic accessors over [Load]. */
class LoadState<out T>(val state: Load<T>, val retry: () -> Unit) {
    /**
     * Null unless the load succeeded.
     */
    val value: T? get() = (state as? Load.Ok)?.value
    val loading: Boolean get() = state is Load.Loading
    val failed: Boolean get() = state is Load.Failed
}
