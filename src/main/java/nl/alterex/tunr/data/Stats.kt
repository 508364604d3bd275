package nl.alterex.tunr.data

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import nl.alterex.tunr.BuildConfig
import nl.alterex.tunr.Device
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Usage statistics: at most one ping per 12 hours. Everything is subject to the shareStats
 * toggle — when off, nothing is sent. The interval is computed from local storage. Failures stay
 * silent (a later launch tries again).
 */
object Stats {
    private const val PREFS = "tunr_stats"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_LAST_PING = "last_ping"
    private const val KEY_AUTO_USED = "android_auto_used"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = AtomicBoolean(false)

    const val ANDROID_AUTO_PACKAGE = "com.google.android.projection.gearhead"

    /** Records that Android Auto was used — local only, sent with the next ping. */
    fun markAndroidAutoUsed(context: Context) {
        val sp = prefs(context)
        // Writes only on the first use; the flag is never reset here.
        if (!sp.getBoolean(KEY_AUTO_USED, false)) {
            sp.edit().putBoolean(KEY_AUTO_USED, true).apply()
        }
    }

    fun pingIfDue(context: Context) {
        val base = BuildConfig.SUPABASE_URL.trim().trimEnd('/')
        if (base.isEmpty()) return
        if (!Library.settings.value.shareStats) return // toggle off = nothing

        val sp = prefs(context)
        val now = System.currentTimeMillis()
        val last = sp.getLong(KEY_LAST_PING, 0L)
        // A stored time later than now (clock moved back) counts as due, so a ping is never
        // blocked for long by a future timestamp. 12 hours is 43,200,000 ms.
        if (last > 0L && now >= last && now - last < INTERVAL_MS) return // not due yet

        // Only one ping runs at a time; a second call while one is pending returns without
        // sending.
        if (!inFlight.compareAndSet(false, true)) return

        // The payload is built on the calling thread before the coroutine starts, so it reflects
        // settings at call time.
        val body = payload(context).toString()
        scope.launch {
            try {
                val req = Request.Builder()
                    .url("$base/functions/v1/ping")
                    .header("apikey", BuildConfig.SUPABASE_KEY)
                    .post(body.toRequestBody(jsonType))
                    .build()
                Http.client.newCall(req).execute().use { resp ->
                    // Only a 200 counts; anything else is retried on a later launch.
                    if (resp.code == 200) sp.edit().putLong(KEY_LAST_PING, System.currentTimeMillis()).apply()
                }
            } catch (_: Exception) {
                // stays silent; a later launch tries again
            } finally {
                // Cleared on every outcome so a failed or non-200 attempt does not block later
                // pings.
                inFlight.set(false)
            }
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Random per-install identifier — never a hardware identifier. */
    private fun installId(context: Context): String {
        val sp = prefs(context)
        sp.getString(KEY_INSTALL_ID, null)?.let {
            // A stored value that does not parse as a UUID is replaced with a fresh one.
            if (runCatching { UUID.fromString(it) }.isSuccess) return it
        }
        val fresh = UUID.randomUUID().toString()
        sp.edit().putString(KEY_INSTALL_ID, fresh).apply()
        return fresh
    }

    private fun payload(context: Context): JsonObject {
        val code = Library.country.value?.code?.uppercase().orEmpty()
        // No explicit nl/en? Then follow the phone's language (nl, otherwise en).
        val explicit = Library.settings.value.language
        // Any other value, including "system", falls back to the phone locale: "nl" stays nl,
        // everything else becomes en.
        val lang = if (explicit == "nl" || explicit == "en") explicit
        else if (Locale.getDefault().language == "nl") "nl" else "en"

        return buildJsonObject {
            put("id", installId(context))
            put("platform", if (Device.isTV()) "androidtv" else "android")
            put("device", deviceType(context))
            // Model and OS strings are capped at 60 and 20 characters.
            put("model", (Build.MODEL ?: "").take(60))
            put("os", (Build.VERSION.RELEASE ?: "").take(20))
            put("version", BuildConfig.VERSION_NAME)
            // Clamped so the field stays within 0..99999.
            put("build", BuildConfig.VERSION_CODE.coerceIn(0, 99999))
            // Only a two-letter uppercase code is sent; anything else is sent as an empty string.
            put("country", if (Regex("^[A-Z]{2}$").matches(code)) code else "")
            put("lang", lang)
            // Sent under the "carplay" key, but the value is the Android Auto flag.
            put("carplay", prefs(context).getBoolean(KEY_AUTO_USED, false))
        }
    }

    // "Fire TV" only for Amazon devices or devices with the Fire TV feature.
    private fun deviceType(context: Context): String = if (Device.isTV()) {
        // Amazon is checked first, so a device matching both Amazon and Google TV reports "Fire
        // TV".
        val amazon = "Amazon".equals(Build.MANUFACTURER, ignoreCase = true) ||
                context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
        when {
            amazon -> "Fire TV"
            context.packageManager.hasSystemFeature("com.google.android.tv") -> "Google TV"
            else -> "Android TV"
        }
    } else if (context.resources.configuration.smallestScreenWidthDp >= 600) {
        "Android-tablet"
    } else {
        "Android-telefoon"
    }

    private val jsonType = "application/json".toMediaType()
    private const val INTERVAL_MS = 12L * 60 * 60 * 1000
}
