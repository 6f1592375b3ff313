/*
 * Covers the live TV path under Robolectric: the category screen, the channel list it opens, and
 * PlayerActivity streaming from a local XtreamStubServer, whose recorded request paths show which
 * URLs the player tried. setUp wipes the channel cache and the saved credentials, so each test
 * opts in to what it needs. loadChannels fills the cache from the server's parsed playlist, and
 * saveCredentials changes the category order from alphabetical to the server's order. Search
 * filtering, the category list shown when nothing is cached, and the retries for a stream the
 * server lacks are also checked.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.nextStarted
import com.dalnolor.apppro.demoPlaylist
import com.dalnolor.apppro.shownTexts
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.waitUntil
import android.view.View
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowPopupMenu
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {

    private lateinit var server: XtreamStubServer
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        ContentCache.clearCache()
        PreferencesManager(context).clearCredentials()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Parses the server's live playlist and caches only its channels; runBlocking ensures the
     * cache is full before the caller builds an activity.
     */
    private fun loadChannels() = runBlocking {
        val playlist = demoPlaylist(server)
        ContentCache.cacheContent(PlaylistParser().parseXtreamLiveChannels(playlist), emptyList(), emptyList())
    }


    @Test
    fun categoryOpensItsChannelsAndAChannelPlaysOnTheServer() {
        PreferencesManager(context).saveCredentials(server.baseUrl, "demo", "demo123")
        loadChannels()
        val categories = Robolectric.buildActivity(LiveTvCategoriesActivity::class.java).setup().get()
        val recycler = categories.findViewById<RecyclerView>(R.id.categories_recycler)
        // With credentials, the expected order is the server's, not the alphabetical order seen in
        // the next test.
        waitUntil { recycler.adapter?.itemCount == 4 }
        assertEquals(listOf("ALL", "UK | NEWS", "US | SPORT", "KIDS | CARTOONS"), shownTexts(recycler, R.id.category_name))

        // Row 1 is UK | NEWS, and the started intent carries that name as its category extra.
        recycler.getChildAt(1).performClick()
        val channelsIntent = nextStarted(categories)
        assertEquals("UK | NEWS", channelsIntent.getStringExtra("category"))

        // Robolectric records started intents but does not launch them, so the captured intent is
        // built into the next activity by hand.
        val channels = Robolectric.buildActivity(ChannelsListActivity::class.java, channelsIntent).setup().get()
        val list = channels.findViewById<RecyclerView>(R.id.channels_recycler)
        assertEquals(listOf("UK | News 24", "UK | World Report"), shownTexts(list, R.id.content_title))
        list.getChildAt(0).performClick()
        val playerIntent = nextStarted(channels)
        assertEquals(PlayerActivity::class.java.name, playerIntent.component!!.className)

        val player = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent).setup().get()
        val exoPlayer = player.findViewById<StyledPlayerView>(R.id.player_view).player!!
        // READY and ENDED both mean the media was opened, since a stream can end before the wait
        // polls.
        waitUntil { exoPlayer.playbackState == Player.STATE_READY || exoPlayer.playbackState == Player.STATE_ENDED }
        assertNull(exoPlayer.playerError)
        // Only the .ts path for stream 101 may appear among the recorded requests, so a working
        // stream must not trigger any other URL.
        assertEquals(setOf("/live/demo/demo123/101.ts"), server.requests.filter { "/demo/demo123/101" in it }.toSet())
    }

    @Test
    fun withoutCredentialsCategoriesComeFromTheCacheAndSearchFilters() {
        loadChannels()
        val activity = Robolectric.buildActivity(LiveTvCategoriesActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.categories_recycler)
        waitUntil { recycler.adapter != null }
        // Without credentials, the cached categories follow ALL in alphabetical order.
        assertEquals(listOf("ALL", "KIDS | CARTOONS", "UK | NEWS", "US | SPORT"), shownTexts(recycler, R.id.category_name))

        activity.findViewById<ImageView>(R.id.search_button).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.search_container).visibility)
        // Lower-case sport still matches US | SPORT, so the filter ignores case.
        activity.findViewById<EditText>(R.id.search_input).setText("sport")
        assertEquals(listOf("US | SPORT"), shownTexts(recycler, R.id.category_name))
        // Clearing hides the search bar and restores all four categories.
        activity.findViewById<ImageView>(R.id.clear_search_button).performClick()
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.search_container).visibility)
        assertEquals(4, recycler.adapter!!.itemCount)

        ContentCache.clearCache()
        val empty = Robolectric.buildActivity(LiveTvCategoriesActivity::class.java).setup().get()
        val fallback = empty.findViewById<RecyclerView>(R.id.categories_recycler)
        waitUntil { fallback.adapter != null }
        // With nothing cached and no credentials, the screen falls back to a list of 13
        // categories.
        assertEquals(13, fallback.adapter!!.itemCount)
    }

    @Test
    fun failedStreamRequestsItsFallbacksAndQualityButtonOpensTheMenu() {
        // The server has no stream 999, so the player fails on the .ts URL and must try other
        // URLs.
        val intent = Intent(context, PlayerActivity::class.java)
            .putExtra("channel_url", "${server.baseUrl}/live/demo/demo123/999.ts")
            .putExtra("channel_name", "Missing")
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()

        // Together, these waits require that the player also requested the same path without an
        // extension and with .m3u8.
        waitUntil { server.requests.contains("/demo/demo123/999") }
        waitUntil { server.requests.contains("/demo/demo123/999.m3u8") }

        player.findViewById<ImageButton>(R.id.quality_button).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The first entry in the quality menu is the adaptive option, even though no stream
        // loaded.
        assertEquals("Auto (ABR)", menu.menu.getItem(0).title.toString())
        assertTrue(menu.menu.size() >= 1)
    }
}
