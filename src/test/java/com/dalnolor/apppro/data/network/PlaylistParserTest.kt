/*
 * Runs PlaylistParser's Xtream calls against a fresh XtreamStubServer for each test. It checks
 * account validation, live channels, movies, series and episodes, the user, movie and series
 * details, and the guide. It also checks what each call gives back when the server refuses the
 * credentials or cannot be reached.
 */
package com.dalnolor.apppro.data.network

import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class PlaylistParserTest {

    /**
     * Started before each test and stopped after it, so no test sees another test's server.
     */
    private lateinit var server: XtreamStubServer
    private val parser = PlaylistParser()

    @Before
    fun startServer() {
        server = XtreamStubServer().start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The fixed id 7 lets the tests see that fetched channels carry the playlist's id.
     */
    private fun playlist(username: String = "demo", password: String = "demo123", url: String = server.baseUrl) =
        Playlist(id = 7L, name = "Test", url = url, type = PlaylistType.XTREAM, username = username, password = password)

    /** A base URL on this machine where nothing listens. */
    private fun closedUrl(): String {
        // Starting and then stopping a server yields a port that was just free and now has no
        // listener.
        val closed = XtreamStubServer().start()
        return closed.baseUrl.also { closed.stop() }
    }

    @Test
    fun validateXtreamAuthAcceptsOnlyActiveAccounts() = runBlocking {
        // Only demo/demo123 is accepted. A wrong password, an expired account and an unreachable
        // host all give false rather than throwing.
        assertTrue(parser.validateXtreamAuth(server.baseUrl, "demo", "demo123"))
        assertFalse(parser.validateXtreamAuth(server.baseUrl, "demo", "wrong"))
        assertFalse(parser.validateXtreamAuth(server.baseUrl, "expired", "expired123"))
        assertFalse(parser.validateXtreamAuth(closedUrl(), "demo", "demo123"))
    }

    @Test
    fun liveChannelsCarryMappedCategoryNamesAndStreamUrls() = runBlocking {
        val channels = parser.parseXtreamLiveChannels(playlist())
        assertEquals(4, channels.size)
        val news = channels.first { it.id == "101" }
        // The channel holds the mapped category name, not the category id.
        assertEquals("UK | NEWS", news.category)
        // Live URLs are base/live/user/pass/id.ts, so stream 101 becomes
        // .../live/demo/demo123/101.ts.
        assertEquals("${server.baseUrl}/live/demo/demo123/101.ts", news.url)
        assertEquals(7L, news.playlistId)
        assertTrue(news.isLive)
        // ALL comes first, followed by the server's categories in their order.
        assertEquals(listOf("ALL", "UK | NEWS", "US | SPORT", "KIDS | CARTOONS"), parser.getXtreamLiveCategories(playlist()))
    }

    @Test
    fun moviesAndSeriesAreListedWithTheirCategories() = runBlocking {
        val movies = parser.parseXtreamMovies(playlist())
        assertEquals(3, movies.size)
        val nightRun = movies.first { it.id == "202" }
        assertEquals("Action", nightRun.category)
        // Movie URLs use the movie path and end in .mkv, and movies are not live.
        assertEquals("${server.baseUrl}/movie/demo/demo123/202.mkv", nightRun.url)
        assertFalse(nightRun.isLive)

        val series = parser.parseXtreamSeries(playlist())
        assertEquals(listOf("Harbour Lights", "Wild Rivers"), series.map { it.name })
        assertEquals("Documentary Series", series[1].category)
        assertEquals(listOf("ALL", "Drama Series", "Documentary Series"), parser.getXtreamSeriesCategories(playlist()))
    }

    @Test
    fun seriesEpisodesComeFromBothEpisodeCalls() = runBlocking {
        // Both overloads are exercised. Series 301 gives four episodes across two seasons, in
        // season order.
        val episodes = parser.parseXtreamSeriesEpisodes(playlist(), "301")
        assertEquals(listOf("S1E1 - The Storm", "S1E2 - Low Tide", "S2E1 - Return", "S2E2 - Lighthouse"), episodes.map { it.name })
        // Episode URLs use the series path with the episode id, here 3021, and .mp4.
        assertEquals("${server.baseUrl}/series/demo/demo123/3021.mp4", episodes[2].url)

        val bySeason = parser.parseXtreamSeriesEpisodes(server.baseUrl, "demo", "demo123", "302")
        // Each episode's category is its season label, and its duration is passed through as text.
        assertEquals(listOf("Season 1", "Season 1", "Season 2"), bySeason.map { it.category })
        assertEquals("00:49:00", bySeason[2].duration)
    }

    @Test
    fun userInfoAndDetailsComeFromTheServer() = runBlocking {
        // User info comes back as a raw JSON object whose fields are read with getString.
        val userInfo = parser.getXtreamUserInfo(playlist())!!
        assertEquals("Active", userInfo.getString("status"))
        assertEquals("2", userInfo.getString("max_connections"))

        val movie = parser.getMovieInfo(server.baseUrl, "demo", "demo123", "201")!!
        assertEquals("Ana Ruiz", movie.info!!.director)
        assertEquals("Steel Horizon", movie.movie_data!!.name)

        // Series details come back as the same MovieInfo type, with plot and release date in its
        // info part.
        val series = parser.getSeriesInfo(server.baseUrl, "demo", "demo123", "301")!!
        assertEquals("A fishing town keeps its secrets.", series.info!!.plot)
        assertEquals("2020-09-01", series.info!!.releasedate)
    }

    @Test
    fun guideIsParsedPerChannel() = runBlocking {
        // The full guide is keyed by channel id, and each of the four live channels has entries.
        val guide = parser.parseXtreamEpg(playlist())
        assertEquals(setOf("101", "102", "103", "104"), guide.keys)
        val now = System.currentTimeMillis()
        val airing = guide.getValue("103").first { now in it.startTime until it.endTime }
        // Both titles are accepted, so the check holds whichever of the two airs on channel 103
        // when the test runs.
        assertTrue(airing.title == "Match Day Live" || airing.title == "Highlights")
        assertEquals("Sports", airing.category)

        val channelGuide = parser.getChannelEpg(playlist(), "101")
        assertTrue(channelGuide.isNotEmpty())
        assertTrue(channelGuide.all { it.channelId == "101" })
        // An unknown channel gives an empty list, not an error.
        assertTrue(parser.getChannelEpg(playlist(), "999").isEmpty())
    }

    @Test
    fun refusedOrUnreachableServerGivesEmptyResults() = runBlocking {
        // Refused credentials give empty lists, and a category list holding only ALL, instead of
        // exceptions.
        val refused = playlist(password = "wrong")
        assertTrue(parser.parseXtreamLiveChannels(refused).isEmpty())
        assertTrue(parser.parseXtreamMovies(refused).isEmpty())
        assertTrue(parser.parseXtreamSeriesEpisodes(refused, "301").isEmpty())
        assertTrue(parser.parseXtreamEpg(refused).isEmpty())
        assertEquals(listOf("ALL"), parser.getXtreamLiveCategories(refused))
        // An unknown movie id gives null even with valid credentials.
        assertNull(parser.getMovieInfo(server.baseUrl, "demo", "demo123", "999"))

        // A closed port makes every call below fail to connect.
        val unreachable = playlist(url = closedUrl())
        // The series call is the one that passes its failure on to the caller
        assertThrows(java.net.ConnectException::class.java) { runBlocking { parser.parseXtreamSeries(unreachable) } }
        // User info and a channel's guide absorb that failure and return null and an empty list.
        assertNull(parser.getXtreamUserInfo(unreachable))
        assertTrue(parser.getChannelEpg(unreachable, "101").isEmpty())
    }
}
