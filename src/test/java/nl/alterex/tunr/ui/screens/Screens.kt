package nl.alterex.tunr.ui.screens

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import nl.alterex.tunr.Ui
import nl.alterex.tunr.data.Country
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.PodcastApi
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.ui.TunrTheme
import org.osmdroid.views.MapView
import org.robolectric.Robolectric

/** The data layer ready, as MainActivity readies it, in the chosen [country]. */
fun readyData(country: String = "NL") {
    // The country is set last, after every service has its context.
    val context: Context = ApplicationProvider.getApplicationContext()
    Library.init(context)
    RadioBrowser.init(context)
    PodcastApi.init(context)
    Library.setCountry(Country(country, country))
}

/** [content] in a fresh activity. */
fun showScreen(content: @Composable () -> Unit): Pair<ComponentActivity, Ui> {
    // setup() takes the activity through create, start and resume, so setContent composes into a
    // live window.
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { TunrTheme { content() } }
    return activity to Ui(activity)
}

/** Puts [text] into the screen's text field in place of what it held. */
fun ComponentActivity.type(ui: Ui, text: String) {
    // Compose roots may sit anywhere under the decor view, so every one is collected.
    fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    // The unmerged tree still shows a field's own SetText action when a parent merges its
    // semantics.
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    // A fresh screen may not be composed yet: wait for its field.
    var field: SemanticsNode? = null
    ui.until(what = "a text field") {
        field = roots(window.decorView).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
        field != null
    }
    // SetText replaces the whole text, so "" empties the field. The settle gives the screen time
    // to react.
    field!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    ui.settle(100)
}

/** The map's view in [v]. */
fun mapView(v: View): MapView? = when (v) {
    is MapView -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { mapView(v.getChildAt(it)) }
    else -> null
}
