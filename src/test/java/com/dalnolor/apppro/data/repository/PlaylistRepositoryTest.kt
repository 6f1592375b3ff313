/*
 * Drives PlaylistRepository over an in-memory Room database and a fresh XtreamStubServer for each
 * test, then checks the stored rows with raw SQL. It covers adding a playlist with its channels
 * and categories; listing, refreshing and deleting; a playlist whose fetch is refused; and a
 * refresh cancelled while a local server holds its request open.
 */
package com.dalnolor.apppro.data.repository

import androidx.room.Room
import com.dalnolor.apppro.data.database.AppDatabase
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.localServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class PlaylistRepositoryTest {

    private lateinit var server: XtreamStubServer
    private lateinit var database: AppDatabase
    private lateinit var repository: PlaylistRepository

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        // In memory, so each test starts empty and nothing survives close().
        database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java).build()
        // The repository gets this database's three DAOs and a real parser, so every fetch goes
        // over HTTP to the server started above.
        repository = PlaylistRepository(database.playlistDao(), database.channelDao(), database.categoryDao(), PlaylistParser())
    }

    @After
    fun tearDown() {
        database.close()
        server.stop()
    }

    private fun playlist(password: String = "demo123", active: Boolean = true) =
        Playlist(name = "Stand-in", url = server.baseUrl, type = PlaylistType.XTREAM, username = "demo", password = password, isActive = active)

    /**
     * Returns the first column of each row as text. A NULL there ends the list early, because
     * generateSequence stops at the first null.
     */
    private fun rows(sql: String, vararg args: Any): List<String> {
        val cursor = database.openHelper.readableDatabase.query(sql, args)
        return cursor.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
    }

    @Test
    fun addStoresThePlaylistItsChannelsAndCategories() = runBlocking {
        val id = repository.addPlaylist(playlist())

        val stored = repository.getAllPlaylists().first().single()
        assertEquals(id, stored.id)
        // The playlist row's channelCount matches the four live channels fetched.
        assertEquals(4, stored.channelCount)
        assertEquals(listOf("101", "102", "103", "104"), rows("SELECT id FROM channels WHERE playlistId = ? ORDER BY id", id))
        // Categories are stored with per-playlist counts. UK | NEWS holds two channels, so its row
        // reads "UK | NEWS:2".
        assertEquals(listOf("KIDS | CARTOONS:1", "UK | NEWS:2", "US | SPORT:1"),
            rows("SELECT name || ':' || channelCount FROM categories WHERE playlistId = ? ORDER BY name", id))
    }

    @Test
    fun listsRefreshAndDelete() = runBlocking {
        val active = repository.addPlaylist(playlist())
        val inactive = repository.addPlaylist(playlist(active = false))
        // Both playlists are listed in insertion order, and only the active one is in the active
        // list.
        assertEquals(listOf(active, inactive), repository.getAllPlaylists().first().map { it.id })
        assertEquals(listOf(active), repository.getActivePlaylists().first().map { it.id })

        // Removing channel 101 by hand makes it visible that the refresh restores it.
        database.openHelper.writableDatabase.execSQL("DELETE FROM channels WHERE id = ?", arrayOf("101"))
        repository.refreshPlaylist(active)
        assertEquals(4, rows("SELECT id FROM channels WHERE playlistId = ?", active).size)
        // Three categories, not six, so a refresh is expected to replace the old category rows
        // rather than add to them.
        assertEquals(3, rows("SELECT id FROM categories WHERE playlistId = ?", active).size)
        assertTrue(repository.getAllPlaylists().first().first { it.id == active }.lastUpdated > 0)
        // Refreshing an id with no playlist returns null.
        assertNull(repository.refreshPlaylist(999L))

        repository.deletePlaylist(active)
        assertEquals(listOf(inactive), repository.getAllPlaylists().first().map { it.id })
        // Deleting a playlist removes its channels and categories as well.
        assertTrue(rows("SELECT id FROM channels WHERE playlistId = ?", active).isEmpty())
        assertTrue(rows("SELECT id FROM categories WHERE playlistId = ?", active).isEmpty())
    }

    @Test
    fun aPlaylistWhoseFetchFailsIsKeptWithoutChannels() = runBlocking {
        // A refused fetch still stores the playlist, with a count of zero and no channel rows.
        val id = repository.addPlaylist(playlist(password = "wrong"))
        assertEquals(0, repository.getAllPlaylists().first().single().channelCount)
        assertTrue(rows("SELECT id FROM channels WHERE playlistId = ?", id).isEmpty())
    }

    @Test
    fun aRefreshCancelledDuringItsFetchIsNotMarkedUpdated() = runBlocking {
        val requested = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The handler signals that the request arrived, then blocks until released, so the refresh
        // stays stuck in its fetch.
        val held = localServer { exchange ->
            requested.countDown()
            release.await()
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
        }
        try {
            val id = repository.addPlaylist(playlist())
            // Points the stored playlist at the held server.
            repository.updatePlaylist(playlist().copy(id = id, url = "http://127.0.0.1:${held.address.port}"))
            // Runs on IO so that this thread can wait on the latch while the fetch blocks.
            val refresh = launch(Dispatchers.IO) { repository.refreshPlaylist(id) }
            assertTrue(requested.await(10, TimeUnit.SECONDS))
            // Cancelled only after the request has arrived, so the cancellation lands during the
            // fetch.
            refresh.cancel()
            // Releasing lets the handler answer 500, so its thread ends.
            release.countDown()
            refresh.join()
            // lastUpdated is still 0, its value after addPlaylist, so the cancelled refresh wrote
            // no time.
            assertEquals(0L, repository.getAllPlaylists().first().single().lastUpdated)
        } finally {
            // Counting down a second time does no harm, and it frees the handler if an assertion
            // failed before the first release.
            release.countDown()
            held.stop(0)
        }
    }
}
