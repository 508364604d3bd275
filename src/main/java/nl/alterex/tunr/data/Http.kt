package nl.alterex.tunr.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** The one HTTP client and JSON configuration every network caller shares. */
object Http {
    /**
     * One client for every call, so they share its connection pool and threads.
     */
    val client: OkHttpClient = OkHttpClient()

    /** Lenient about what servers send: unknown keys are skipped and nulls take the defaults. */
    val json = Json {
        ignoreUnknownKeys = true
        // A null or wrong-typed value for a non-null field takes the field's default instead of
        // failing.
        coerceInputValues = true
        isLenient = true
    }

    /** GETs [url] as text; a non-2xx answer throws. */
    suspend fun getString(url: HttpUrl): String = withContext(Dispatchers.IO) {
        // use closes the response on every path, the throwing ones too.
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
            resp.body?.string() ?: throw IOException("Empty body for $url")
        }
    }
}
