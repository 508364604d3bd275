/*
 * Serializable server record holding only a name, which takes its default when the key is absent.
 */
package nl.alterex.tunr.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerInfo(val name: String = "")
