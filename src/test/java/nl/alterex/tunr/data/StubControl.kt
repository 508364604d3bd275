package nl.alterex.tunr.data

import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl

/** The stand-ins' control host (stubs/server.py): fail switches, reset, recorded pings. */
object StubControl {
    /**
     * Blocks, so a switch holds before the next request.
     */
    fun get(path: String): String = runBlocking { Http.getString("https://control.stubs.test$path".toHttpUrl()) }

    /** Makes every request to [host] answer 503, or answer again. */
    fun fail(host: String, on: Boolean = true) = get("/fail?host=$host&on=${if (on) 1 else 0}")

    /**
     * Called before and after each test so no fail switch carries into the next.
     */
    fun reset() = get("/reset")
}
