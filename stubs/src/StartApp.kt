/*
 * The README's start command: starts the Xtream stand-in and opens the app's launcher activity in
 * its host, Robolectric, then prints what the screen shows and the base URL to log in with.
 * Not part of the app. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalnolor.apppro.ui.PlaylistManagementActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = XtreamStubServer().start()
        val activity = Robolectric.buildActivity(PlaylistManagementActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("Xtream stand-in: ${server.baseUrl}  (log in as demo / demo123)")
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
