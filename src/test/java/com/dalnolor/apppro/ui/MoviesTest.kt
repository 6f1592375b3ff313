/*
 * Walks through the movie screens under Robolectric: categories, the list for one category, the
 * details page, the grid behind a view-all link, and the player intent. setUp saves the demo
 * account for a local XtreamStubServer and caches only the parsed movies, so lists are read from
 * ContentCache. The details page shows a director even though the list intent carries none. Each
 * started intent is taken with nextStarted and built into the next activity by hand. The last test
 * saves a wrong password and clears the cache to reach the fallback texts and categories.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class MoviesTest {

    private lateinit var server: XtreamStubServer
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        PreferencesManager(context).saveCredentials(server.baseUrl, "demo", "demo123")
        val playlist = demoPlaylist(server)
        ContentCache.cacheContent(emptyList(), runBlocking { PlaylistParser().parseXtreamMovies(playlist) }, emptyList())
    }

    @After
    fun tearDown() = server.stop()


    /**
     * Reads a TextView's text as a String, for comparison with an expected label.
     */
    private fun text(activity: MovieDetailsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun categoryToRowsToDetailsFromTheServerToWatch() {
        val categories = Robolectric.buildActivity(MovieCategoriesActivity::class.java).setup().get()
        val categoryRecycler = categories.findViewById<RecyclerView>(R.id.categories_recycler)
        // ALL comes first and FAVOURITE last, with the cached movie categories between them; index
        // 1 is Action.
        assertEquals(listOf("ALL", "Action", "Comedy", "FAVOURITE"), shownTexts(categoryRecycler, R.id.category_name))
        categoryRecycler.getChildAt(1).performClick()

        val list = Robolectric.buildActivity(MoviesListActivity::class.java, nextStarted(categories)).setup().get()
        val allMovies = list.findViewById<RecyclerView>(R.id.all_movies_recycler)
        // Only the two Action movies are listed, and index 1 is Steel Horizon.
        assertEquals(listOf("Night Run", "Steel Horizon"), shownTexts(allMovies, R.id.movie_title))
        allMovies.getChildAt(1).performClick()

        val details = Robolectric.buildActivity(MovieDetailsActivity::class.java, nextStarted(list)).setup().get()
        assertEquals("Steel Horizon", text(details, R.id.movie_title))
        assertEquals("Director: Ana Ruiz", text(details, R.id.movie_director))
        assertEquals("Release Date: 2021-05-14", text(details, R.id.movie_release_date))
        // Duration is shown as hours, minutes and seconds: 01:52:00 for 112 minutes.
        assertEquals("Duration: 01:52:00", text(details, R.id.movie_duration))
        assertEquals("Cast: Lena Hart, Tom Vale", text(details, R.id.movie_cast))
        // Three of five stars filled, drawn as a five-character string.
        assertEquals("★★★☆☆", text(details, R.id.movie_rating))
        // Related movies share the category and leave out the movie shown, so for Action only
        // Night Run remains.
        assertEquals(listOf("Night Run"), shownTexts(details.findViewById(R.id.related_movies_recycler), R.id.related_movie_title))

        details.findViewById<Button>(R.id.watch_now_btn).performClick()
        val player = nextStarted(details)
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // Stream id 201 with the .mp4 extension, under /movie/user/password/.
        assertEquals("${server.baseUrl}/movie/demo/demo123/201.mp4", player.getStringExtra("stream_url"))
    }

    @Test
    fun searchViewAllAndRelatedMovies() {
        // Opens the list with category ALL directly, without going through the categories screen.
        val intent = Intent(context, MoviesListActivity::class.java).putExtra("category", "ALL")
        val list = Robolectric.buildActivity(MoviesListActivity::class.java, intent).setup().get()
        list.findViewById<ImageView>(R.id.search_button).performClick()
        // No title contains comedy, so The Wrong Wedding matches on a field other than its title;
        // meanwhile the top-added row is empty during the search.
        list.findViewById<EditText>(R.id.search_input).setText("comedy")
        assertEquals(listOf("The Wrong Wedding"), shownTexts(list.findViewById(R.id.all_movies_recycler), R.id.movie_title))
        assertEquals(0, list.findViewById<RecyclerView>(R.id.top_added_recycler).adapter!!.itemCount)

        list.findViewById<ImageView>(R.id.clear_search_button).performClick()
        // After the search is cleared, view all under Top Rated opens a grid that holds all three
        // movies.
        list.findViewById<TextView>(R.id.view_all_top_rated).performClick()
        val grid = Robolectric.buildActivity(MoviesGridActivity::class.java, nextStarted(list)).setup().get()
        assertEquals("Top Rated", grid.findViewById<TextView>(R.id.section_title).text.toString())
        assertEquals(3, grid.findViewById<RecyclerView>(R.id.movies_recycler).adapter!!.itemCount)

        val detailsIntent = Intent(context, MovieDetailsActivity::class.java)
            .putExtra("movie_id", "202").putExtra("movie_name", "Night Run")
            .putExtra("movie_url", "${server.baseUrl}/movie/demo/demo123/202.mkv").putExtra("movie_category", "Action")
        val details = Robolectric.buildActivity(MovieDetailsActivity::class.java, detailsIntent).setup().get()
        details.findViewById<RecyclerView>(R.id.related_movies_recycler).let { related ->
            assertEquals(listOf("Steel Horizon"), shownTexts(related, R.id.related_movie_title))
            related.getChildAt(0).performClick()
        }
        // The related row starts another details screen, this one for movie 201.
        assertEquals("201", nextStarted(details).getStringExtra("movie_id"))
    }

    @Test
    fun detailsAndCategoriesFallBackWhenNothingCanBeHad() {
        // With the wrong password, any server lookup is refused, so the details screen has to show
        // its fallback values.
        PreferencesManager(context).saveCredentials(server.baseUrl, "demo", "wrong")
        val list = Robolectric.buildActivity(MoviesListActivity::class.java, Intent(context, MoviesListActivity::class.java).putExtra("category", "Comedy")).setup().get()
        list.findViewById<RecyclerView>(R.id.all_movies_recycler).let { shownTexts(it, R.id.movie_title); it.getChildAt(0).performClick() }
        val intent = nextStarted(list)
        // The list intent carries no director, so any director text comes from the details screen
        // itself.
        assertEquals(null, intent.getStringExtra("movie_director"))
        val details = Robolectric.buildActivity(MovieDetailsActivity::class.java, intent).setup().get()
        assert(text(details, R.id.movie_director).startsWith("Director: "))
        // The rating keeps its five characters even without server data.
        assertEquals(5, text(details, R.id.movie_rating).length)

        ContentCache.clearCache()
        val categories = Robolectric.buildActivity(MovieCategoriesActivity::class.java).setup().get()
        // With the cache empty, the categories screen falls back to a list of 12 entries.
        assertEquals(12, categories.findViewById<RecyclerView>(R.id.categories_recycler).adapter!!.itemCount)
    }
}
