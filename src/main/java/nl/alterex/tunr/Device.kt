package nl.alterex.tunr

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** What kind of device the app runs on; [init] reads it once at launch. */
object Device {
    /**
     * False until [init] runs, so a read before it counts every device as no TV.
     */
    private var tv = false

    fun init(context: Context) {
        val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        // Either sign is enough: a television UI mode or the leanback feature.
        tv = uiMode == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** True on a TV (Android TV, Google TV, Fire TV): D-pad focus and the TV layouts. */
    fun isTV(): Boolean = tv

    /** [isTV] as the files that read it as a property do. */
    val isTV: Boolean @JvmName("isTVProperty") get() = tv
}
