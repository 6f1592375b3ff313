/*
 * Robolectric tests for SettingsActivity backed by an XtreamStubServer. setUp puts one live
 * channel, one movie and two series into ContentCache. settings() saves credentials for a named
 * account and then builds the screen, so each account state is shown from a fresh activity.
 * confirm clicks a card and accepts the latest AlertDialog, the path that refresh and logout both
 * take. The tests cover the account details the server returns, the fallbacks with no credentials
 * or cache, and where refresh and logout send the user.
 */
package com.dalnolor.apppro.ui

import android.content.DialogInterface
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.nextStarted
import com.dalnolor.apppro.shownRows
import com.dalnolor.apppro.shownTexts
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private lateinit var server: XtreamStubServer
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        // Two series are cached here, yet the count asserted below for series is "1".
        ContentCache.cacheContent(
            listOf(Channel("101", "News", "${server.baseUrl}/live/demo/demo123/101.ts")),
            listOf(Channel("201", "Film", "${server.baseUrl}/movie/demo/demo123/201.mp4", isLive = false)),
            listOf(Channel("301", "Show", "${server.baseUrl}/series/demo/demo123/301", isLive = false), Channel("302", "Other", "x", isLive = false))
        )
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Credentials are saved before the activity is built, because the screen reads them when it is
     * created.
     */
    private fun settings(username: String, password: String): SettingsActivity {
        PreferencesManager(context).saveCredentials(server.baseUrl, username, password)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun text(activity: SettingsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun confirm(activity: SettingsActivity, button: Int) {
        // The latest dialog is taken to be the one this click opened; the cast fails if it is not
        // an AlertDialog.
        activity.findViewById<CardView>(button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun accountCountsAndSubscriptionFromTheServer() {
        val activity = settings("demo", "demo123")
        assertEquals(server.baseUrl, text(activity, R.id.tv_server_url))
        assertEquals("Connected", text(activity, R.id.tv_connection_status))
        assertEquals(listOf("1", "1", "1"), listOf(text(activity, R.id.tv_live_count), text(activity, R.id.tv_movies_count), text(activity, R.id.tv_series_count)))
        // Max connections arrive from the server after the screen is created, so the test waits
        // for them before reading the other account fields.
        waitUntil { text(activity, R.id.tv_max_connections) == "2" }
        assertEquals("1", text(activity, R.id.tv_active_connections))
        // Either 364 or 365 days is accepted, since the remaining time depends on how many seconds
        // passed between the server computing the expiry and the screen reading it.
        assertTrue(text(activity, R.id.tv_time_remaining).startsWith("364 days") || text(activity, R.id.tv_time_remaining).startsWith("365 days"))
        // An active account's remaining time is drawn in teal_200, while an expired one (below)
        // uses md_theme_error.
        assertEquals(context.getColor(R.color.teal_200), activity.findViewById<TextView>(R.id.tv_time_remaining).currentTextColor)

        activity.findViewById<ImageView>(R.id.back_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun expiredUnlimitedAndUnavailableAccounts() {
        // Each call to settings() overwrites the saved credentials, so each account is shown by
        // its own fresh activity.
        val expired = settings("expired", "expired123")
        waitUntil { text(expired, R.id.tv_time_remaining) == "Expired" }
        assertEquals(context.getColor(R.color.md_theme_error), expired.findViewById<TextView>(R.id.tv_time_remaining).currentTextColor)

        val lifetime = settings("lifetime", "lifetime123")
        waitUntil { text(lifetime, R.id.tv_time_remaining) == "Unlimited" }
        // An account with no expiry shows "Unlimited" and "No expiry date".
        assertEquals("No expiry date", text(lifetime, R.id.tv_expiry_date))

        PreferencesManager(context).clearCredentials()
        ContentCache.clearCache()
        // With neither credentials nor cached content, the screen falls back to "Not connected",
        // "Unavailable" and zero counts.
        val disconnected = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Not connected", text(disconnected, R.id.tv_server_url))
        assertEquals("Unavailable", text(disconnected, R.id.tv_expiry_date))
        assertEquals("0", text(disconnected, R.id.tv_live_count))
    }

    @Test
    fun refreshReloadsAndLogoutReturnsHome() {
        val refresh = settings("demo", "demo123")
        confirm(refresh, R.id.btn_refresh)
        // Confirming refresh starts LoadingActivity with the saved password and empties
        // ContentCache before the reload.
        val loading = nextStarted(refresh)
        assertEquals(LoadingActivity::class.java.name, loading.component!!.className)
        assertEquals("demo123", loading.getStringExtra("password"))
        assertFalse(ContentCache.hasContent())

        PreferencesManager(context).run {
            // A saved, active playlist, so that after logout the home screen still lists it, with
            // status "Saved".
            savePlaylist(PreferencesManager.XtreamPlaylist("p1", "Demo", server.baseUrl, "demo", "demo123"))
            setActivePlaylist("p1")
        }
        val logout = settings("demo", "demo123")
        confirm(logout, R.id.btn_logout)
        val homeIntent = nextStarted(logout)
        assertEquals(PlaylistManagementActivity::class.java.name, homeIntent.component!!.className)
        // Logout clears the credentials but keeps the saved playlist.
        assertFalse(PreferencesManager(context).hasValidCredentials())

        val home = Robolectric.buildActivity(PlaylistManagementActivity::class.java, homeIntent).setup().get()
        val playlists = home.findViewById<RecyclerView>(R.id.playlists_recycler)
        assertEquals(listOf("Saved"), shownTexts(playlists, R.id.playlist_status))
        // Clicking the playlist row opens a confirmation; accepting it starts LoadingActivity with
        // that playlist's URL, username and password.
        shownRows(playlists)[0].performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val reconnect = nextStarted(home)
        assertEquals(LoadingActivity::class.java.name, reconnect.component!!.className)
        assertEquals(listOf(server.baseUrl, "demo", "demo123"), listOf("server_url", "username", "password").map { reconnect.getStringExtra(it) })
    }
}
