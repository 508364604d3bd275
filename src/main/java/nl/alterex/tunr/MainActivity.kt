package nl.alterex.tunr

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import nl.alterex.tunr.data.IconMap
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.PodcastApi
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Stats
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.AppState
import nl.alterex.tunr.ui.ScreenshotMode
import nl.alterex.tunr.ui.TunrTheme
import nl.alterex.tunr.ui.screens.ToastFeature
import nl.alterex.tunr.ui.screens.TunrApp

/** The app's start: readies the data layer and the player connection and shows the app. */
class MainActivity : ComponentActivity() {

    /** The app's language from the settings, as PlaybackService does. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent, since the layouts and paddings read isTV.
        Device.init(this)
        // The data layer is readied before the player connects and before any screen can read it.
        Library.init(this)
        RadioBrowser.init(this)
        PodcastApi.init(this)
        IconMap.init(this)
        ToastFeature.init(this)
        // Autoplay and the stats ping wait until the app reaches its main screen, not the launch
        // itself.
        AppState.onReachedMain = {
            RadioController.autoplayLastIfWanted()
            Stats.pingIfDue(applicationContext)
        }
        RadioController.connect(this)
        // A launch starts from the splash (or a screenshot scene); a recreate, as after a language
        // change, keeps the screen it was on.
        if (savedInstanceState == null) {
            // Only on a fresh launch; ScreenshotMode reads this launch's intent.
            AppState.resetForLaunch()
            ScreenshotMode.readIntent(intent)
            ScreenshotMode.prepare()
        }
        setContent {
            TunrTheme { TunrApp() }
        }
    }
}
