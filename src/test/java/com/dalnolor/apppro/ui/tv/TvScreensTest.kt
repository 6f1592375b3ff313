/*
 * Robolectric tests for the leanback TV browser and the modern TV home, backed by an
 * XtreamStubServer. setUp parses live channels, movies and series from demoPlaylist into
 * ContentCache and marks the cache valid, so both screens render from the cache without loading.
 * rows and items unwrap the leanback adapters and cast each entry, so they fail on any other entry
 * type. The tests click items through to PlayerActivity or to the series episode screens. They
 * also check the handovers to LoadingActivity or BasicMainActivity when the cache or the
 * credentials are missing.
 */
package com.dalnolor.apppro.ui.tv

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.demoPlaylist
import com.dalnolor.apppro.nextStarted
import com.dalnolor.apppro.shownRows
import com.dalnolor.apppro.shownTexts
import com.dalnolor.apppro.ui.BasicMainActivity
import com.dalnolor.apppro.ui.LoadingActivity
import com.dalnolor.apppro.ui.SettingsActivity
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.waitUntil
import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class TvScreensTest {

    private lateinit var server: XtreamStubServer
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A new PreferencesManager on every access, all working on the same application context.
     */
    private val prefs get() = PreferencesManager(context)

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        prefs.saveCredentials(server.baseUrl, "demo", "demo123")
        val playlist = demoPlaylist(server)
        val parser = PlaylistParser()
        // runBlocking fills all three cache lists before setUp returns.
        runBlocking { ContentCache.cacheContent(parser.parseXtreamLiveChannels(playlist), parser.parseXtreamMovies(playlist), parser.parseXtreamSeries(playlist)) }
        prefs.markContentCacheValid()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The fragment's adapter must be an ArrayObjectAdapter of ListRow entries, or the casts throw.
     */
    private fun rows(fragment: BrowseSupportFragment) = (fragment.adapter as ArrayObjectAdapter).let { adapter ->
        (0 until adapter.size()).map { adapter.get(it) as ListRow }
    }

    private fun items(row: ListRow) = (0 until row.adapter.size()).map { row.adapter.get(it) as Channel }

    @Test
    fun browseRowsPlayItemsAndOpenSeriesEpisodesBySeason() {
        val tv = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val browse = tv.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as TvBrowseFragment
        val rows = rows(browse)
        // The rows hold 4 live channels, 3 movies and 2 series, in that order, matching the modern
        // home's summary further down.
        assertEquals(listOf(4, 3, 2), rows.map { it.adapter.size() })

        // The click listener is invoked directly with null views; only the item decides the route,
        // and a live channel goes to the player.
        browse.onItemViewClickedListener.onItemClicked(null, items(rows[0])[0], null, null)
        assertEquals(PlayerActivity::class.java.name, nextStarted(tv).component!!.className)
        // A series item opens SeriesEpisodesActivity rather than the player.
        browse.onItemViewClickedListener.onItemClicked(null, items(rows[2])[0], null, null)
        val seriesIntent = nextStarted(tv)
        assertEquals(SeriesEpisodesActivity::class.java.name, seriesIntent.component!!.className)

        val episodes = Robolectric.buildActivity(SeriesEpisodesActivity::class.java, seriesIntent).setup().get()
        val fragment = episodes.supportFragmentManager.fragments.single() as BrowseSupportFragment
        waitUntil { fragment.adapter != null }
        // One row per season, each titled with its number and episode count.
        assertEquals(listOf("Season 1 (2 episodes)", "Season 2 (2 episodes)"), rows(fragment).map { it.headerItem.name })
        // The first item of the second season row plays episode 3021, the same episode the phone
        // series flow reaches.
        fragment.onItemViewClickedListener.onItemClicked(null, items(rows(fragment)[1])[0], null, null)
        val player = nextStarted(episodes)
        assertEquals("${server.baseUrl}/series/demo/demo123/3021.mp4", player.getStringExtra("stream_url"))
    }

    @Test
    fun browseWithoutCacheHandsOver() {
        ContentCache.clearCache()
        // Without cached content, the browser hands over to LoadingActivity.
        val reload = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        assertEquals(LoadingActivity::class.java.name, nextStarted(reload).component!!.className)

        prefs.clearCredentials()
        // With credentials also cleared, it goes to BasicMainActivity instead.
        val login = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        assertEquals(BasicMainActivity::class.java.name, nextStarted(login).component!!.className)
    }

    private fun cards(activity: ModernTvMainActivity) =
        shownTexts(activity.findViewById(R.id.content_recycler), R.id.content_title)

    private fun tab(activity: ModernTvMainActivity, name: String): TextView {
        val tabs = activity.findViewById<LinearLayout>(R.id.category_tabs)
        // single throws unless exactly one tab has exactly this text.
        return (0 until tabs.childCount).map { tabs.getChildAt(it) as TextView }.single { it.text == name }
    }

    @Test
    fun modernHomeFiltersByTabAndOpensSeriesEpisodes() {
        val home = Robolectric.buildActivity(ModernTvMainActivity::class.java).setup().get()
        assertEquals("4 Channels • 3 Movies • 2 Series", home.findViewById<TextView>(R.id.tv_content_info).text.toString())
        // All 9 cards are shown at first: 4 channels, 3 movies and 2 series.
        assertEquals(9, cards(home).size)

        tab(home, "Series").performClick()
        assertEquals(listOf("Harbour Lights", "Wild Rivers"), cards(home))
        assertEquals(true, tab(home, "Series").isSelected)
        home.findViewById<RecyclerView>(R.id.content_recycler).getChildAt(0).performClick()
        val seriesIntent = nextStarted(home)
        assertEquals(ModernSeriesEpisodesActivity::class.java.name, seriesIntent.component!!.className)

        val episodes = Robolectric.buildActivity(ModernSeriesEpisodesActivity::class.java, seriesIntent).setup().get()
        val list = episodes.findViewById<RecyclerView>(R.id.episodes_recycler)
        // The 4 episodes are the 2 seasons of 2 each; the test waits for all of them because they
        // load after the adapter is set.
        waitUntil { list.adapter!!.itemCount == 4 }
        assertEquals("4 episodes available", episodes.findViewById<TextView>(R.id.episode_count).text.toString())
        // The fourth row is season 2's second episode, 3022.
        shownRows(list)[3].performClick()
        assertEquals("${server.baseUrl}/series/demo/demo123/3022.mp4", nextStarted(episodes).getStringExtra("stream_url"))
        // With a wrong password the server refuses the series request, so the screen shows its
        // empty state and no episodes.
        prefs.saveCredentials(server.baseUrl, "demo", "wrong")
        val refused = Robolectric.buildActivity(ModernSeriesEpisodesActivity::class.java, seriesIntent).setup().get()
        waitUntil { refused.findViewById<View>(R.id.empty_state).visibility == View.VISIBLE }
        assertEquals(0, refused.findViewById<RecyclerView>(R.id.episodes_recycler).adapter!!.itemCount)
        // The correct password is restored before the home screen is used again.
        prefs.saveCredentials(server.baseUrl, "demo", "demo123")

        tab(home, "UK | NEWS").performClick()
        // The tab text "UK | NEWS" differs in case from the channel titles; the filter still
        // returns both UK news channels.
        assertEquals(listOf("UK | News 24", "UK | World Report"), cards(home))
        home.findViewById<RecyclerView>(R.id.content_recycler).getChildAt(0).performClick()
        assertEquals(PlayerActivity::class.java.name, nextStarted(home).component!!.className)
    }

    @Test
    fun modernHomeSearchCountrySettingsAndEmptyState() {
        val home = Robolectric.buildActivity(ModernTvMainActivity::class.java).setup().get()
        home.findViewById<ImageButton>(R.id.btn_search).performClick()
        val search = ShadowDialog.getLatestDialog()
        search.findViewById<EditText>(R.id.search_input).setText("night")
        search.findViewById<Button>(R.id.btn_search).performClick()
        // The lower-case query "night" matches "Night Run", so the search ignores case.
        assertEquals(listOf("Night Run"), cards(home))
        home.findViewById<ImageButton>(R.id.btn_search).performClick()
        // Clear, in a newly opened search dialog, brings back all 9 cards.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_clear).performClick()
        assertEquals(9, cards(home).size)

        home.findViewById<ImageButton>(R.id.btn_country_filter).performClick()
        // The country list appears after the button click, so the test waits until the latest
        // dialog is an AlertDialog.
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val countries = ShadowDialog.getLatestDialog() as AlertDialog
        val names = (0 until countries.listView.adapter.count).map { countries.listView.adapter.getItem(it).toString() }
        // Only these three entries are checked, including their relative order; the list may hold
        // other countries as well.
        assertEquals(listOf("All Countries", "UK", "US"), names.filter { it in setOf("All Countries", "UK", "US") })
        countries.listView.performItemClick(null, names.indexOf("UK"), 0)
        // Runs the work the item click queued on the main looper before the cards are read.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("UK | News 24", "UK | World Report"), cards(home))

        home.findViewById<ImageButton>(R.id.btn_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted(home).component!!.className)

        ContentCache.clearCache()
        val empty = Robolectric.buildActivity(ModernTvMainActivity::class.java).setup().get()
        // With credentials still saved but the cache empty, the modern home shows its empty state.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.empty_state).visibility)
    }
}
