package nl.alterex.tunr.player

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Http
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.PodcastApi
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.data.Stats
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * A new PlaybackService for each test, bound the way the app binds it: RadioController.connect
 * (or a MediaBrowser) calls bindService, and Robolectric answers with this service's binder.
 * Library and RadioController start as after a fresh launch.
 */
class PlayerRule : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val component get() = ComponentName(context, PlaybackService::class.java)
    private lateinit var service: ServiceController<PlaybackService>
    private var car: MediaBrowser? = null

    /** RadioController's MediaController, once connected. */
    val controller get() = RadioController.javaClass.getDeclaredField("controller").apply { isAccessible = true }.get(RadioController) as MediaController?

    override fun before() {
        Decoders.install()
        // commit, not apply, so the prefs are cleared on disk before Library.init reads them.
        context.getSharedPreferences(Library.PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        // Library is a singleton that outlives each test; without this reset init would keep the
        // previous test's state.
        reset(Library, "initialized" to false)
        Library.init(context)
        // Clearing these fields makes connect bind anew and lets autoplay be checked once again in
        // this test.
        reset(RadioController, "controller" to null, "future" to null, "pending" to null, "autoplayChecked" to false)
        service = Robolectric.buildService(PlaybackService::class.java).create()
        // The binder the session service hands out; registered below so bindService to this
        // component reaches it.
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(context as Application).setComponentNameAndServiceForBindService(component, binder)
    }

    override fun after() {
        // The timer is cancelled and playback stopped before releasing, so nothing scheduled fires
        // after the service is gone; idle(100) lets the stop reach it.
        RadioController.setSleepTimer(0)
        RadioController.stop()
        idle(100)
        controller?.release()
        car?.release()
        service.destroy()
    }

    /**
     * Sets private fields by reflection; a name that does not match a declared field throws
     * NoSuchFieldException.
     */
    private fun reset(o: Any, vararg values: Pair<String, Any?>) =
        values.forEach { (name, v) -> o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, v) }

    fun connect() {
        RadioController.connect(context)
        waitUntil("connected") { controller != null }
    }

    /** A MediaBrowser that connects as Android Auto does: from its own package, with the service's token. */
    fun car(): MediaBrowser {
        // Only the package name differs from the app's own context.
        val auto = object : ContextWrapper(context) { override fun getPackageName() = Stats.ANDROID_AUTO_PACKAGE }
        return MediaBrowser.Builder(auto, SessionToken(context, component)).buildAsync().await().also { car = it }
    }

    companion object {
        /** The directory's stations as RadioBrowser decodes them (the stand-in's data), numbered from 1. */
        val stations = Http.json.decodeFromString(ListSerializer(Station.serializer()), File("stubs/data/stations.json").readText())
        fun station(n: Int) = stations[n - 1]

        /** A podcast's episodes as the app looks them up, newest first. */
        fun episodes(podcastId: String): List<Episode> = runBlocking { PodcastApi.lookup(podcastId, "nl")!!.second }

        /**
         * Polls instead of blocking in get(), since the answer needs the main looper to run.
         */
        fun <T> ListenableFuture<T>.await(): T = waitUntil("an answer") { isDone }.let { get() }

        /** Moves Robolectric's clock [ms] ahead, running what falls due on the main looper. */
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /**
         * ExoPlayer's playback thread and OkHttp run on real threads, and the playback thread's
         * delayed work waits for Robolectric's clock: this moves the clock [stepMs] at a time,
         * giving the threads real time in between, until [done] or [timeoutMs] of real time.
         */
        fun waitUntil(what: String, timeoutMs: Long = 10_000, stepMs: Long = 10, done: () -> Boolean) {
            // A real-time deadline in ns: the default 10 000 ms is 10 000 000 000 ns.
            val end = System.nanoTime() + timeoutMs * 1_000_000
            while (!done()) {
                check(System.nanoTime() < end) { "timed out waiting for $what" }
                idle(stepMs)
                // Real time for ExoPlayer's and OkHttp's threads between clock steps.
                Thread.sleep(10)
            }
        }
    }
}
