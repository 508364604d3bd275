package nl.alterex.tunr

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.io.File
import nl.alterex.tunr.player.Decoders
import nl.alterex.tunr.player.PlaybackService
import nl.alterex.tunr.ui.ScreenshotMode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, as the README describes: `mvn -q test -Dtest=Launch -DskipAppTest` with
 * optional -Dscene=<ScreenshotMode scene>, -Ddevice=phone|tablet|tv and -Dseconds=<settle time>.
 * It launches MainActivity as a launcher would, with PlaybackService bound and MP3 decoding set up,
 * lets it settle against the stand-ins, writes the screen to target/launch.png and prints its texts.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        // Qualifiers must be set before the activity is built. -Ddevice picks them, and phone is
        // the default.
        RuntimeEnvironment.setQualifiers(
            when (System.getProperty("device", "phone")) {
                "tv" -> "w960dp-h540dp-land-television-xhdpi"
                "tablet" -> "w1024dp-h640dp-land-mdpi"
                else -> "w400dp-h800dp-port-hdpi"
            },
        )
        val app = ApplicationProvider.getApplicationContext<Application>()
        // MP3 decoding must be set up before the service creates its player.
        Decoders.install()
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // Robolectric does not bind services itself. Binding PlaybackService from the app gets
        // this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        // The scene extra is added only when -Dscene is given; otherwise the app starts as usual.
        System.getProperty("scene")?.let { intent.putExtra(ScreenshotMode.EXTRA, it) }
        Ui.stillEndlessAnimations()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val ui = Ui(activity)
        // -Dseconds defaults to 8, which settles for 8000 ms.
        ui.settle(System.getProperty("seconds", "8").toLong() * 1000)

        val view = activity.window.decorView
        // The size follows the qualifiers. On a phone, 400 dp at hdpi (1.5×) gives 600 px across.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/launch.png")
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
        println("Texts shown:")
        ui.texts().forEach { println("  $it") }
    }
}
