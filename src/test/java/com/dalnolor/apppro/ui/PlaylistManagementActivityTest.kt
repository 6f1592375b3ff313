/*
 * Tests the home screen that lists saved playlists. setUp stores two playlists with p1 active and
 * caches one channel, so the screen starts with an active, loaded account. Tapping a row opens an
 * AlertDialog whose positive button connects and whose negative button opens a second, confirming
 * dialog for removal. press clicks a button on the newest dialog and drains the main looper, so
 * its effects apply before the assertions run. The tests cover the app, device and config texts,
 * connecting the active or the other playlist, and removing both playlists.
 */
package com.dalnolor.apppro.ui

import android.content.DialogInterface
import android.view.KeyEvent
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlaylistManagementActivityTest {

    /**
     * Creates a new PreferencesManager over the application context on every access.
     */
    private val prefs get() = PreferencesManager(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        prefs.savePlaylist(PreferencesManager.XtreamPlaylist("p1", "one", "http://127.0.0.1:1", "first", "pw1", isActive = true))
        prefs.savePlaylist(PreferencesManager.XtreamPlaylist("p2", "two", "http://127.0.0.1:2", "second", "pw2"))
        prefs.setActivePlaylist("p1")
        // The one cached channel lets the tests tell whether an action keeps or clears the cache.
        ContentCache.cacheContent(listOf(Channel("1", "One", "u")), emptyList(), emptyList())
    }

    private fun home(): PlaylistManagementActivity {
        val activity = Robolectric.buildActivity(PlaylistManagementActivity::class.java).setup().get()
        // The device key is filled after creation, so a non-empty key marks the screen as ready.
        waitUntil { activity.findViewById<TextView>(R.id.device_key_text).text.isNotEmpty() }
        return activity
    }

    private fun rows(activity: PlaylistManagementActivity) = shownRows(activity.findViewById(R.id.playlists_recycler))

    private fun text(activity: PlaylistManagementActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun openDialogAndPress(activity: PlaylistManagementActivity, row: Int, button: Int) {
        rows(activity)[row].performClick()
        press(button)
    }

    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun homeShowsAppDeviceConfigAndPlaylists() {
        val activity = home()
        assertEquals("Fire IPTV", text(activity, R.id.app_name_text))
        assertEquals("v1.0", text(activity, R.id.version_text))
        // The MAC text must be six upper-case hex pairs joined by colons, for example
        // 0A:1B:2C:3D:4E:5F.
        assertTrue(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(text(activity, R.id.mac_address_text)))
        assertTrue(Regex("\\d{6}").matches(text(activity, R.id.device_key_text)))
        waitUntil { text(activity, R.id.pricing_text).isNotEmpty() }
        assertEquals("THIS PLAYER IS ONLY FOR ACME TV USERS", text(activity, R.id.marketing_text))

        val list = activity.findViewById<RecyclerView>(R.id.playlists_recycler)
        // Each row pairs a shown name with a status: the active playlist reads Connected and the
        // other reads Saved.
        assertEquals(listOf("first" to "Connected", "second" to "Saved"), shownTexts(list, R.id.playlist_name).zip(shownTexts(list, R.id.playlist_status)))

        val addCard = activity.findViewById<CardView>(R.id.add_playlist_card)
        addCard.performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(activity).component!!.className)
        // An ENTER key-down on the card must open the login screen, just as a click does.
        addCard.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(LoginActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test
    fun connectActivatesASavedPlaylistOrOpensTheDashboard() {
        val activity = home()
        // Connecting the active playlist while content is cached goes straight to the dashboard
        // and keeps the cache.
        openDialogAndPress(activity, 0, DialogInterface.BUTTON_POSITIVE)
        assertEquals(BasicMainActivity::class.java.name, nextStarted(activity).component!!.className)
        assertTrue(ContentCache.hasContent())

        val again = home()
        // Connecting the other playlist switches the saved credentials and the active id to p2,
        // clears the cache and goes through LoadingActivity.
        openDialogAndPress(again, 1, DialogInterface.BUTTON_POSITIVE)
        val loading = nextStarted(again)
        assertEquals(LoadingActivity::class.java.name, loading.component!!.className)
        assertEquals("second", loading.getStringExtra("username"))
        assertEquals(Triple("http://127.0.0.1:2", "second", "pw2"), prefs.getSavedCredentials())
        assertEquals("p2", prefs.getActivePlaylist()!!.id)
        assertFalse(ContentCache.hasContent())
    }

    @Test
    fun removeAsksFirstAndClearsTheActiveAccount() {
        val activity = home()
        // Negative opens the confirmation, and its positive button then removes the playlist.
        openDialogAndPress(activity, 1, DialogInterface.BUTTON_NEGATIVE)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("p1"), prefs.getSavedPlaylists().map { it.id })
        // Removing the inactive playlist leaves p1's credentials in place.
        assertTrue(prefs.hasValidCredentials())

        // The same activity's list has refreshed, so row 0 is now p1; removing this active
        // playlist also clears the saved credentials and the cache.
        openDialogAndPress(activity, 0, DialogInterface.BUTTON_NEGATIVE)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.getSavedPlaylists().isEmpty())
        assertNull(prefs.getSavedCredentials().first)
        assertFalse(ContentCache.hasContent())
    }
}
