/*
 * Lists the six top-level sections the UI can switch between.
 */
package nl.alterex.tunr.ui

enum class Tab { DISCOVER, BROWSE, MAP, SEARCH, LIBRARY, SETTINGS }
