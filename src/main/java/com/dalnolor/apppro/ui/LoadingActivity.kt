/*
 * Reads a server address and credentials from the launching intent, checks them with the server,
 * then fetches live channels, movies and series one after another in a lifecycle-bound coroutine,
 * updating a status label and progress bar as it goes. A content fetch that fails, times out or
 * runs out of memory is logged and replaced by an empty list, so the later steps still run. If at
 * least one item arrived, the lists go into ContentCache, are written to disk and flagged valid in
 * preferences, and BasicMainActivity is started. Otherwise, or on any other failure, the screen
 * logs and finishes. Both views must be bound before the load starts, because the coroutine writes
 * to them.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.utils.ContentCache
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Full-screen loading activity with progress tracking
 * Displays data loading progress while fetching playlist data
 */
class LoadingActivity : ComponentActivity() {
    
    /**
     * Assigned in onCreate before loadPlaylistData runs; the load writes the progress values 10,
     * 20, 30, 60, 85 and 100 in order.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        
        progressBar = findViewById(R.id.loading_progress)
        statusText = findViewById(R.id.loading_status)
        
        // Extract credentials from intent
        val serverUrl = intent.getStringExtra("server_url") ?: ""
        // A missing extra becomes an empty string, so the check below treats absent and empty
        // values the same.
        val username = intent.getStringExtra("username") ?: ""
        val password = intent.getStringExtra("password") ?: ""
        
        // Returning here means no coroutine is started, so none of the network steps run without
        // all three values.
        if (serverUrl.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Log.e("LoadingActivity", "Missing credentials")
            finish()
            return
        }
        
        // Start loading data in background
        loadPlaylistData(serverUrl, username, password)
    }
    
    private fun loadPlaylistData(serverUrl: String, username: String, password: String) {
        // lifecycleScope is cancelled when the activity is destroyed and runs on the main
        // dispatcher, so the view updates inside this block happen on the main thread.
        lifecycleScope.launch {
            try {
                val parser = PlaylistParser()
                
                // Step 1: Authentication
                statusText.text = "Authenticating..."
                progressBar.progress = 10
                
                // A false result ends the coroutine through showError before any content is
                // requested.
                val isAuthValid = parser.validateXtreamAuth(serverUrl, username, password)
                if (!isAuthValid) {
                    showError("Authentication failed. Please check your credentials.")
                    return@launch
                }
                
                // Step 2: Create temporary playlist for data loading
                statusText.text = "Creating playlist..."
                progressBar.progress = 20
                
                // This object is only built in memory and passed to the three parse calls; the
                // fixed id of 1 and the name are not stored here.
                val tempPlaylist = Playlist(
                    id = 1,
                    name = "Xtream IPTV",
                    url = serverUrl,
                    type = PlaylistType.XTREAM,
                    username = username,
                    password = password,
                    isActive = true,
                    createdAt = System.currentTimeMillis()
                )
                
                // Step 3: Load Live Channels
                statusText.text = "Loading live channels..."
                progressBar.progress = 30
                
                // A failure here is logged and treated as zero channels, so movies and series
                // still load; leaving the screen (cancellation) stops the whole load.
                val liveChannels = try {
                    parser.parseXtreamLiveChannels(tempPlaylist)
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    Log.w("LoadingActivity", "Failed to load live channels: ${e.message}")
                    emptyList()
                }
                
                Log.d("LoadingActivity", "Loaded ${liveChannels.size} live channels")
                
                // Step 4: Load Movies
                statusText.text = "Loading movies..."
                progressBar.progress = 60
                
                // The limit is 180 * 1000 = 180000 ms. Catch order matters:
                // TimeoutCancellationException is a CancellationException, so if the general
                // branch came first it would rethrow the timeout and end the whole load.
                // OutOfMemoryError is an Error, not an Exception, so it needs its own branch.
                val movies = try {
                    // Add timeout for movies loading
                    withTimeout(180 * 1000L) { // 3 minutes timeout
                        parser.parseXtreamMovies(tempPlaylist)
                    }
                } catch (e: OutOfMemoryError) {
                    Log.w("LoadingActivity", "Movies loading out of memory - skipping movies")
                    emptyList()
                } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                    Log.w("LoadingActivity", "Movies loading timeout after 3 minutes - continuing without movies")
                    emptyList()
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    Log.w("LoadingActivity", "Failed to load movies: ${e.message}", e)
                    emptyList()
                }
                
                Log.d("LoadingActivity", "Loaded ${movies.size} movies")
                
                // Step 5: Load TV Series
                statusText.text = "Loading TV series..."
                progressBar.progress = 85
                
                Log.d("LoadingActivity", "Starting series loading with 120 second timeout...")
                // The limit is 120000 ms, and the catch order follows the movies step.
                // JsonSyntaxException is also an Exception; its branch only changes the log text,
                // since both it and the general branch give an empty list.
                val series = try {
                    withTimeout(120 * 1000L) { // 2 minutes timeout
                        parser.parseXtreamSeries(tempPlaylist)
                    }
                } catch (e: OutOfMemoryError) {
                    Log.e("LoadingActivity", "Series loading out of memory - this may indicate incomplete loading", e)
                    emptyList()
                } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                    Log.e("LoadingActivity", "Series loading timeout after 2 minutes - may be incomplete dataset", e)
                    emptyList()
                } catch (e: com.google.gson.JsonSyntaxException) {
                    Log.e("LoadingActivity", "Series JSON parsing failed - may indicate server issues", e)
                    emptyList()
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    Log.e("LoadingActivity", "Failed to load series completely: ${e.message}", e)
                    emptyList()
                }
                
                Log.d("LoadingActivity", "Loaded ${series.size} series")
                
                // Debug: Check series categories and validate completeness
                Log.d("LoadingActivity", "=== SERIES LOADING ANALYSIS ===")
                Log.d("LoadingActivity", "Total series loaded: ${series.size}")
                
                // Check for potential truncation
                if (series.size >= 10000) {
                    Log.w("LoadingActivity", "WARNING: Series count at limit (10000) - may be truncated!")
                } else if (series.size >= 9000) {
                    Log.w("LoadingActivity", "WARNING: Series count near limit (${series.size}/10000)")
                }
                
                // Check categories distribution
                val categoryDistribution = series.groupBy { it.category }.mapValues { it.value.size }
                Log.d("LoadingActivity", "Series by category: $categoryDistribution")
                
                // Sample series to verify data quality
                Log.d("LoadingActivity", "First 3 series:")
                series.take(3).forEach { Log.d("LoadingActivity", "  ${it.name} - Category: '${it.category}'") }
                // With three or fewer series the first-three listing already shows every item, so
                // the last-three listing is skipped to avoid repeats.
                if (series.size > 3) {
                    Log.d("LoadingActivity", "Last 3 series:")
                    series.takeLast(3).forEach { Log.d("LoadingActivity", "  ${it.name} - Category: '${it.category}'") }
                }
                Log.d("LoadingActivity", "=== END SERIES ANALYSIS ===")
                
                // Step 6: Complete
                statusText.text = "Ready to browse!"
                progressBar.progress = 100
                
                // One non-empty list is enough to go on, for example 0 + 1200 + 0 = 1200.
                val totalItems = liveChannels.size + movies.size + series.size
                if (totalItems > 0) {
                    // Cache the loaded content in memory
                    Log.d("LoadingActivity", "💾 Caching $totalItems items...")
                    // The order is memory cache, then disk, then the preferences flag. If
                    // saveToDisk throws, the outer catch runs and the cache is never marked valid.
                    ContentCache.cacheContent(liveChannels, movies, series)
                    Log.d("LoadingActivity", "✅ Content cached in memory")
                    
                    // Save cache to disk for persistence
                    Log.d("LoadingActivity", "💾 Saving to disk...")
                    ContentCache.saveToDisk(this@LoadingActivity)
                    Log.d("LoadingActivity", "✅ Content saved to disk")
                    
                    // Mark cache as valid in preferences
                    val preferencesManager = com.dalnolor.apppro.utils.PreferencesManager(this@LoadingActivity)
                    preferencesManager.markContentCacheValid()
                    Log.d("LoadingActivity", "✅ Cache marked as valid in preferences")
                    
                    // Small delay before navigating
                    kotlinx.coroutines.delay(500)
                    
                    // Navigate to main screen
                    val intent = Intent(this@LoadingActivity, BasicMainActivity::class.java)
                    // finish follows startActivity, so this screen is not left behind the main
                    // screen.
                    startActivity(intent)
                    finish()
                } else {
                    showError("No content found. Please check your subscription.")
                }
                
            } catch (e: Exception) {
                // Reached by failures outside the per-step catches, such as an exception from the
                // authentication call, the disk save or the preferences write, and by a
                // cancellation rethrown from a step. Each of these ends the activity through
                // showError.
                Log.e("LoadingActivity", "Loading failed", e)
                showError("Loading failed: ${e.message}")
            }
        }
    }
    
    /**
     * The message goes only to the log; the user sees no text, and the activity simply finishes.
     * Callers here already run on the main thread, so runOnUiThread runs the action at once.
     */
    private fun showError(message: String) {
        runOnUiThread {
            Log.e("LoadingActivity", message)
            finish()
        }
    }
}
