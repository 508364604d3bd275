package nl.alterex.tunr

import android.os.Build

/** How the app names itself to servers. */
object Brand {
    /**
     * Built on each read from the build's version name and the device's Android release.
     */
    val userAgent: String
        get() = "Tunr/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE})"
}
