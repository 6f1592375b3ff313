/*
 * Exercises LoginActivity through its form: the login helper types a URL, user name and password
 * and presses the button, and each test then checks what was started, saved or shown. A local
 * XtreamStubServer answers the account checks, so accepted, wrong and expired accounts give
 * different results. Demo credentials open the dashboard with content already cached. The last two
 * tests cover the remote config: when it cannot be reached, the server URL field is shown, and
 * when JVM HTTPS proxy properties route it to RemoteConfigStubServer, its values hide the field
 * and set texts on PlaylistManagementActivity.
 */
package com.dalnolor.apppro.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dalnolor.apppro.R
import com.dalnolor.apppro.nextStarted
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RemoteConfigStubServer
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private lateinit var server: XtreamStubServer

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        ContentCache.clearCache()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Returns the activity right after the click; any network result arrives later, so callers
     * wait on the views.
     */
    private fun login(url: String, username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.server_url_input).setText(url)
        activity.findViewById<EditText>(R.id.username_input).setText(username)
        activity.findViewById<EditText>(R.id.password_input).setText(password)
        activity.findViewById<Button>(R.id.login_button).performClick()
        return activity
    }

    @Test
    fun acceptedLoginSavesThePlaylistAndOpensLoading() {
        val activity = login(server.baseUrl, "demo", "demo123")

        val next = nextStarted(activity)
        assertEquals(LoadingActivity::class.java.name, next.component!!.className)
        // The credentials go to LoadingActivity as extras and are also saved in preferences.
        assertEquals(server.baseUrl, next.getStringExtra("server_url"))
        assertEquals("demo123", next.getStringExtra("password"))
        val prefs = PreferencesManager(activity)
        assertEquals(Triple(server.baseUrl, "demo", "demo123"), prefs.getSavedCredentials())
        // The playlist name matches the host part of the server URL, here 127.0.0.1.
        assertEquals("127.0.0.1", prefs.getActivePlaylist()!!.name)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyOrRefusedLoginStaysOnTheForm() {
        // A blank password is rejected with no wait: the button stays enabled and nothing is
        // started.
        val empty = login(server.baseUrl, "demo", " ")
        assertTrue(empty.findViewById<Button>(R.id.login_button).isEnabled)
        assertNull(shadowOf(empty).nextStartedActivity)

        // Both the wrong password and the expired account are refused; once the reply comes, the
        // button is enabled again and its label goes back to CONNECT.
        for ((username, password) in listOf("demo" to "wrong", "expired" to "expired123")) {
            val refused = login(server.baseUrl, username, password)
            val button = refused.findViewById<Button>(R.id.login_button)
            waitUntil { button.isEnabled }
            assertEquals("CONNECT", button.text.toString())
            assertNull(shadowOf(refused).nextStartedActivity)
        }
        // None of the blank or refused attempts saved credentials.
        assertNull(PreferencesManager(RuntimeEnvironment.getApplication()).getSavedCredentials().first)
    }

    @Test
    fun demoCredentialsOpenTheDemoDashboard() {
        val activity = login("demo.server.com", "demo", "demo")

        assertEquals(BasicMainActivity::class.java.name, nextStarted(activity).component!!.className)
        assertTrue(ContentCache.hasContent())
        assertTrue(ContentCache.liveChannels.any { it.name == "US | ESPN HD" })
    }

    @Test
    fun unreachableRemoteConfigShowsTheServerUrlField() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.server_url_input)
        // The field only becomes visible after the failed config fetch, hence the wait.
        waitUntil { field.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.server_url_label).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.help_button).visibility)
    }

    @Test
    fun remoteConfigFromTheStandInHidesTheUrlFieldAndSetsTheTexts() {
        val configServer = RemoteConfigStubServer().start()
        // These JVM-wide properties send HTTPS connections through the local config server, so the
        // config fetch is answered from there.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", configServer.port.toString())
        try {
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val field = activity.findViewById<EditText>(R.id.server_url_input)
            // The field is filled from the config's server URL and then hidden.
            waitUntil { field.text.toString() == "http://iptv.example:8080" }
            assertEquals(View.GONE, field.visibility)

            // A second screen reads the same config for its pricing and marketing texts.
            val home = Robolectric.buildActivity(PlaylistManagementActivity::class.java).setup().get()
            val pricing = home.findViewById<TextView>(R.id.pricing_text)
            waitUntil { pricing.text.toString() == "Stand-in pricing: 10 per month" }
            assertEquals("STAND-IN CONFIG: WELCOME TO FIRE IPTV", home.findViewById<TextView>(R.id.marketing_text).text.toString())
        } finally {
            // The properties apply to the whole process, so they are cleared even when an
            // assertion fails, which keeps later tests off the proxy.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
            configServer.stop()
        }
    }
}
