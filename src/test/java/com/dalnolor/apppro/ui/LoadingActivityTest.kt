/*
 * Checks LoadingActivity, which takes server_url, username and password extras, fetches the
 * account's content from a local XtreamStubServer, stores it in ContentCache in memory and on
 * disk, and opens BasicMainActivity. setUp clears both cache layers, so every test starts empty.
 * The tests cover a full load, a missing extra, a refused account, and an activity destroyed while
 * its movie request is still pending. In each failure case nothing may be cached, and the
 * preferences must not mark the cache valid.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.widget.TextView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.localServer
import com.dalnolor.apppro.nextStarted
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.waitUntil
import java.net.URL
import java.util.concurrent.CountDownLatch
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
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class LoadingActivityTest {

    private lateinit var server: XtreamStubServer

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        ContentCache.clearCache()
        ContentCache.clearDiskCache(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Puts each key/value pair on the intent, then runs the activity through create, start and
     * resume with setup().
     */
    private fun loading(vararg extras: Pair<String, String>): LoadingActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoadingActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(LoadingActivity::class.java, intent).setup().get()
    }

    @Test
    fun loadsCachesAndOpensTheDashboard() {
        val activity = loading("server_url" to server.baseUrl, "username" to "demo", "password" to "demo123")

        assertEquals(BasicMainActivity::class.java.name, nextStarted(activity).component!!.className)
        // The counts are four live channels, three movies and two series.
        assertEquals(listOf(4, 3, 2), listOf(ContentCache.liveChannels.size, ContentCache.movies.size, ContentCache.series.size))
        assertTrue(PreferencesManager(activity).isContentCacheValid())
        // Dropping only the in-memory copy and then reloading proves the content was also written
        // to disk, including movie 202.
        ContentCache.clearCache()
        assertTrue(ContentCache.loadFromDisk(activity))
        assertEquals("Night Run", ContentCache.movies.first { it.id == "202" }.name)
    }

    @Test
    fun missingExtrasOrRefusedAccountCloseWithoutCaching() {
        // Without a password extra, the activity is already finishing right after setup, with no
        // wait.
        assertTrue(loading("server_url" to server.baseUrl, "username" to "demo").isFinishing)

        val refused = loading("server_url" to server.baseUrl, "username" to "expired", "password" to "expired123")
        // The refusal of the expired account only shows once the request returns, hence the wait.
        waitUntil { refused.isFinishing }
        assertFalse(ContentCache.hasContent())
        assertFalse(PreferencesManager(refused).isContentCacheValid())
    }

    @Test
    fun leavingWhileMoviesLoadCachesNothing() {
        val release = CountDownLatch(1)
        // A relay in front of the test server: it appends each request's path and query to
        // server.baseUrl and returns the body with status 200, but it holds any get_vod_streams
        // request until release is counted down.
        val held = localServer { exchange ->
            if (exchange.requestURI.query.orEmpty().contains("get_vod_streams")) release.await()
            val body = URL(server.baseUrl + exchange.requestURI).readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), LoadingActivity::class.java)
                .putExtra("server_url", "http://127.0.0.1:${held.address.port}").putExtra("username", "demo").putExtra("password", "demo123")
            val controller = Robolectric.buildActivity(LoadingActivity::class.java, intent).setup()
            val activity = controller.get()
            // This status text shows the loader reached the movie step and is now blocked on the
            // held request.
            waitUntil { activity.findViewById<TextView>(R.id.loading_status).text == "Loading movies..." }
            // Destroying the activity before the request is released checks that a late movie
            // response is not cached.
            controller.pause().stop().destroy()
            release.countDown()
            waitUntil { activity.isFinishing }
            assertFalse(ContentCache.hasContent())
            assertFalse(PreferencesManager(activity).isContentCacheValid())
        } finally {
            // Counting down a second time also frees the relay's handler if the test failed before
            // the first release; stop(0) closes the relay without a grace delay.
            release.countDown()
            held.stop(0)
        }
    }
}
