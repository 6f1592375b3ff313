/*
 * Starts BasicMainActivity under Robolectric with credentials saved in PreferencesManager and
 * content put in ContentCache. It then checks the counts, the account and expiry lines, the screen
 * each card opens and the back dialog. It also checks the start from a valid disk cache and the
 * hand-off to LoginActivity. waitUntil steps the main looper while the account and content
 * requests run in the background.
 */
package com.dalnolor.apppro.ui

import android.widget.LinearLayout
import android.widget.TextView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.nextStarted
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.waitUntil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class BasicMainActivityTest {

    private lateinit var server: XtreamStubServer
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        // Both the memory and the disk cache are cleared, so content from one test never shows up
        // in the next.
        ContentCache.clearCache()
        ContentCache.clearDiskCache(context)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each name serves as both the id and the name of a channel with a live stream URL on the
     * server.
     */
    private fun cache(vararg names: String) = names.map { Channel(it, it, "${server.baseUrl}/live/demo/demo123/$it.ts") }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun dashboard() = Robolectric.buildActivity(BasicMainActivity::class.java).setup().get()

    private fun text(activity: BasicMainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun dashboardShowsCountsUserAndExpiryAndOpensEachScreen() {
        PreferencesManager(context).saveCredentials(server.baseUrl, "demo", "demo123")
        ContentCache.cacheContent(cache("101", "102"), cache("201"), cache("301", "302", "303"))
        val activity = dashboard()

        // Waits for the expiry line to appear before reading any of the other lines.
        waitUntil { text(activity, R.id.expiration_info).startsWith("Expiration: ") }
        // The counts come from the cached lists: two channels, one movie and three series.
        assertEquals("2 Channels", text(activity, R.id.live_tv_count))
        assertEquals("1 Movies", text(activity, R.id.movies_count))
        assertEquals("3 Series", text(activity, R.id.series_count))
        assertEquals("Logged in: demo", text(activity, R.id.logged_in_info))
        // The expected expiry is 365 days from now, formatted in the default locale as "MMM dd,
        // yyyy".
        val expiry = Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000)
        assertEquals("Expiration: " + SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(expiry), text(activity, R.id.expiration_info))

        val screens = mapOf(
            R.id.live_tv_card to LiveTvCategoriesActivity::class.java, R.id.movies_card to MovieCategoriesActivity::class.java,
            R.id.series_card to SeriesCategoriesActivity::class.java, R.id.epg_card to EpgActivity::class.java,
            R.id.playlists_card to PlaylistManagementActivity::class.java, R.id.settings_card to SettingsActivity::class.java
        )
        // Each click must start exactly its own screen. nextStarted takes that intent off the
        // queue, so the next pass sees only its own.
        for ((card, screen) in screens) {
            activity.findViewById<LinearLayout>(card).performClick()
            assertEquals(screen.name, nextStarted(activity).component!!.className)
        }

        // Back shows a dialog instead of closing the screen.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun expiryReadsUnlimitedOrUnknown() {
        PreferencesManager(context).saveCredentials(server.baseUrl, "lifetime", "lifetime123")
        ContentCache.cacheContent(cache("101"), emptyList(), emptyList())
        val lifetime = dashboard()
        // An account without an expiry reads "Unlimited".
        waitUntil { text(lifetime, R.id.expiration_info) == "Expiration: Unlimited" }

        // A server started and then stopped gives a URL where nothing listens, and the line falls
        // back to "Unknown".
        val closed = XtreamStubServer().start()
        val closedUrl = closed.baseUrl
        closed.stop()
        PreferencesManager(context).saveCredentials(closedUrl, "demo", "demo123")
        val unreachable = dashboard()
        waitUntil { text(unreachable, R.id.expiration_info) == "Expiration: Unknown" }
    }

    @Test
    fun freshStartOpensFromAValidDiskCacheAndRefreshesIt() {
        val prefs = PreferencesManager(context)
        prefs.saveCredentials(server.baseUrl, "demo", "demo123")
        ContentCache.cacheContent(cache("101"), emptyList(), emptyList())
        // The disk copy plus the validity mark let the next start open from disk. The memory cache
        // is then cleared, so only the disk can supply the first count.
        ContentCache.saveToDisk(context)
        prefs.markContentCacheValid()
        ContentCache.clearCache()

        val activity = dashboard()
        assertEquals("1 Channels", text(activity, R.id.live_tv_count))
        // No started activity means there was no hand-off to login.
        assertNull(org.robolectric.Shadows.shadowOf(activity).nextStartedActivity)
        // The background refresh then replaces the single cached channel with the server's four.
        waitUntil { text(activity, R.id.live_tv_count) == "4 Channels" }
        assertEquals("3 Movies", text(activity, R.id.movies_count))
    }

    @Test
    fun missingOrRejectedCredentialsHandOverToLogin() {
        val noCredentials = dashboard()
        // With no saved credentials the dashboard goes straight to login.
        assertEquals(LoginActivity::class.java.name, nextStarted(noCredentials).component!!.className)

        val prefs = PreferencesManager(context)
        prefs.saveCredentials(server.baseUrl, "expired", "expired123")
        val rejected = dashboard()
        assertEquals(LoginActivity::class.java.name, nextStarted(rejected).component!!.className)
        // A rejected account also clears the saved credentials.
        assertTrue(!prefs.hasValidCredentials())
    }
}
