/*
 * Robolectric tests that walk the series screens against an XtreamStubServer. setUp starts the
 * server, saves the demo/demo123 credentials for it, and parses the series from demoPlaylist into
 * ContentCache, leaving the live and movie lists empty, so the screens read series from the cache.
 * Each test builds an activity, waits for its recycler adapter, asserts the shown texts and clicks
 * a row. It then builds the next activity from the intent that nextStarted captured, so extras
 * pass along as they would on a device. The last test checks that a poster arriving late never
 * lands on a rebound card. tearDown stops the server after each test.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.localServer
import com.dalnolor.apppro.nextStarted
import com.dalnolor.apppro.demoPlaylist
import com.dalnolor.apppro.shownTexts
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.waitUntil
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class SeriesTest {

    private lateinit var server: XtreamStubServer
    /**
     * A getter, so the application is looked up on each use rather than captured before
     * Robolectric has set it up.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        // Credentials are stored before any screen is built, because the player URL asserted at
        // the end is made from this base URL, username and password.
        PreferencesManager(context).saveCredentials(server.baseUrl, "demo", "demo123")
        val playlist = demoPlaylist(server)
        // runBlocking makes the parse finish before setUp returns, so every test starts with the
        // series already cached.
        ContentCache.cacheContent(emptyList(), emptyList(), runBlocking { PlaylistParser().parseXtreamSeries(playlist) })
    }

    @After
    fun tearDown() = server.stop()


    @Test
    fun categoryToSeriesToSeasonsToEpisodeToPlayer() {
        val categories = Robolectric.buildActivity(SeriesCategoriesActivity::class.java).setup().get()
        val categoryRecycler = categories.findViewById<RecyclerView>(R.id.categories_recycler)
        // The adapter is attached only once loading is done, so rows are read only after it is
        // non-null.
        waitUntil { categoryRecycler.adapter != null }
        // The synthetic "ALL" entry comes first, then the catalogue categories in the order shown.
        assertEquals(listOf("ALL", "Documentary Series", "Drama Series"), shownTexts(categoryRecycler, R.id.category_name))
        // Child 2 is the third shown row, "Drama Series" in the list just asserted, so the next
        // screen shows only that category's series.
        categoryRecycler.getChildAt(2).performClick()

        // nextStarted returns the intent the click started, so the new activity gets the chosen
        // category as its extra.
        val list = Robolectric.buildActivity(SeriesListActivity::class.java, nextStarted(categories)).setup().get()
        val allSeries = list.findViewById<RecyclerView>(R.id.all_series_recycler)
        waitUntil { allSeries.adapter != null }
        assertEquals(listOf("Harbour Lights"), shownTexts(allSeries, R.id.series_title))
        allSeries.getChildAt(0).performClick()

        val details = Robolectric.buildActivity(SeriesDetailsActivity::class.java, nextStarted(list)).setup().get()
        assertEquals("A fishing town keeps its secrets.", details.findViewById<TextView>(R.id.description_text).text.toString())
        assertEquals("2020-09-01", details.findViewById<TextView>(R.id.release_date_text).text.toString())
        assertEquals("Kim Park", details.findViewById<TextView>(R.id.director_text).text.toString())
        assertEquals(5, details.findViewById<LinearLayout>(R.id.rating_stars).childCount)
        val seasons = details.findViewById<RecyclerView>(R.id.seasons_recycler)
        // This waits for both seasons, not just for an adapter, since the seasons may be filled in
        // after the adapter is set.
        waitUntil { seasons.adapter?.itemCount == 2 }
        assertEquals(listOf("2 Episodes", "2 Episodes"), shownTexts(seasons, R.id.episode_count))
        // Clicks the second season; the next assertion checks that its number, 2, travels in the
        // "season_number" extra.
        seasons.getChildAt(1).performClick()

        val seasonIntent = nextStarted(details)
        assertEquals(2, seasonIntent.getIntExtra("season_number", 0))
        val season = Robolectric.buildActivity(SeasonEpisodesActivity::class.java, seasonIntent).setup().get()
        val episodes = season.findViewById<RecyclerView>(R.id.episodes_recycler)
        waitUntil { episodes.adapter != null }
        assertEquals(listOf("Return", "Lighthouse"), shownTexts(episodes, R.id.episode_title))
        episodes.getChildAt(0).performClick()
        val player = nextStarted(season)
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // The URL follows the /series/<user>/<pass>/<episode id>.<extension> pattern the server
        // accepts, here episode 3021 with extension mp4.
        assertEquals("${server.baseUrl}/series/demo/demo123/3021.mp4", player.getStringExtra("stream_url"))
    }

    @Test
    fun searchAndViewAll() {
        // Opened directly with category "ALL", so both cached series are listed.
        val list = Robolectric.buildActivity(SeriesListActivity::class.java, Intent(context, SeriesListActivity::class.java).putExtra("category", "ALL")).setup().get()
        waitUntil { list.findViewById<RecyclerView>(R.id.all_series_recycler).adapter != null }
        list.findViewById<ImageView>(R.id.search_button).performClick()
        // While searching, the normal sections are hidden; clearing the search shows them again.
        assertEquals(View.GONE, list.findViewById<LinearLayout>(R.id.normal_sections).visibility)
        // The lower-case query "rivers" still finds "Wild Rivers", so the search must ignore case.
        list.findViewById<EditText>(R.id.search_input).setText("rivers")
        assertEquals(listOf("Wild Rivers"), shownTexts(list.findViewById(R.id.search_results_recycler), R.id.series_title))
        list.findViewById<ImageView>(R.id.clear_search_button).performClick()
        assertEquals(View.VISIBLE, list.findViewById<LinearLayout>(R.id.normal_sections).visibility)

        list.findViewById<TextView>(R.id.top_added_view_all).performClick()
        val grid = Robolectric.buildActivity(SeriesGridActivity::class.java, nextStarted(list)).setup().get()
        val gridRecycler = grid.findViewById<RecyclerView>(R.id.series_recycler)
        waitUntil { gridRecycler.adapter != null }
        // The top-added "view all" grid holds both cached series.
        assertEquals(2, gridRecycler.adapter!!.itemCount)
    }

    @Test
    fun seasonsFromCategoriesOrOneDefaultSeasonAndFallbacks() {
        // Series id 999 is in neither the cache nor the catalogue, so the screen falls back to its
        // default texts.
        val details = Robolectric.buildActivity(SeriesDetailsActivity::class.java, Intent(context, SeriesDetailsActivity::class.java)
            .putExtra("series_id", "999").putExtra("series_name", "Unknown")).setup().get()
        // Builds a bare episode whose only meaningful field is its category, which is what season
        // extraction reads.
        fun episode(name: String, category: String) = Channel(name, name, "", category = category)
        // Categories "Season 2", "Season 1", "Season 2" give season 1 with 1 episode and season 2
        // with 2, sorted by number whatever the input order.
        val counted = details.extractSeasonsFromEpisodes(listOf(episode("a", "Season 2"), episode("b", "Season 1"), episode("c", "Season 2")))
        assertEquals(listOf(1 to 1, 2 to 2), counted.map { it.number to it.episodeCount })
        // Categories with no season number collapse into a single season 1 that holds all
        // episodes, here 2.
        assertEquals(listOf(1 to 2), details.extractSeasonsFromEpisodes(listOf(episode("x", "Episode"), episode("y", "Episode"))).map { it.number to it.episodeCount })
        assertEquals("No description available", details.findViewById<TextView>(R.id.description_text).text.toString())
        assertEquals(View.GONE, details.findViewById<TextView>(R.id.director_text).visibility)

        // With the cache empty, the list has to fetch from the server and must still show the same
        // Drama Series result.
        ContentCache.clearCache()
        val fetched = Robolectric.buildActivity(SeriesListActivity::class.java, Intent(context, SeriesListActivity::class.java).putExtra("category", "Drama Series")).setup().get()
        val fetchedSeries = fetched.findViewById<RecyclerView>(R.id.all_series_recycler)
        waitUntil { fetchedSeries.adapter != null }
        assertEquals(listOf("Harbour Lights"), shownTexts(fetchedSeries, R.id.series_title))

        // With credentials cleared, the categories screen is checked for the item count it shows
        // in that state.
        PreferencesManager(context).clearCredentials()
        val categories = Robolectric.buildActivity(SeriesCategoriesActivity::class.java).setup().get()
        val recycler = categories.findViewById<RecyclerView>(R.id.categories_recycler)
        waitUntil { recycler.adapter != null }
        assertEquals(15, recycler.adapter!!.itemCount)
    }

    @Test
    fun reboundCardsDropThePosterTheyWereLoading() {
        // The latch waits for two poster requests, one from each adapter; release holds every
        // response back until the test lets it go.
        val requested = CountDownLatch(2)
        val release = CountDownLatch(1)
        // A real 4x4 PNG, so decoding succeeds and a drawable really could be set if the late
        // response were applied.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val http = localServer { exchange ->
            requested.countDown()
            // Each handler thread blocks here, keeping both loads in flight while the views are
            // rebound.
            release.await()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        try {
            fun items(logo: String?) = listOf(Channel("1", "One", "", logo = logo), Channel("2", "Two", ""))
            // Both adapters' first item points at this local server; the second item has no logo.
            val logo = "http://127.0.0.1:${http.address.port}/poster.png"
            val parent = FrameLayout(context)
            val grid = SeriesGridAdapter(items(logo)) {}
            val cell = grid.onCreateViewHolder(parent, 0)
            // The grid cell is given a fixed 300x500 size and laid out before binding; the episode
            // row is bound without this.
            cell.itemView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
            cell.itemView.layout(0, 0, 300, 500)
            val episodes = SeriesEpisodeAdapter(items(logo)) {}
            val row = episodes.onCreateViewHolder(parent, 0)
            grid.onBindViewHolder(cell, 0)
            episodes.onBindViewHolder(row, 0)
            // Both requests must reach the server within 10 seconds, which proves both loads
            // started before the rebind.
            assertTrue(requested.await(10, TimeUnit.SECONDS))

            // Rebinding the same holders to item 1, which has no poster, must drop the loads
            // started for item 0.
            grid.onBindViewHolder(cell, 1)
            episodes.onBindViewHolder(row, 1)
            val images = listOf(cell.itemView.findViewById<ImageView>(R.id.series_poster), row.itemView.findViewById<ImageView>(R.id.episode_thumbnail))
            // Snapshot of the drawables right after the rebind; they must not change once the PNG
            // arrives.
            val shown = images.map { it.drawable }
            // Lets both held responses complete, so the PNG now reaches the clients.
            release.countDown()
            // 40 rounds of running the main looper for 50 ms and then sleeping 50 ms, about 4
            // seconds in all. Each round checks that no late result has replaced the snapshot.
            repeat(40) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
                assertEquals(shown, images.map { it.drawable })
                Thread.sleep(50)
            }
        } finally {
            // Released again in finally, so a failed assertion never leaves handler threads
            // blocked while the server stops.
            release.countDown()
            http.stop(0)
        }
    }
}
