/*
 * Shows a leanback browse screen of channel rows and sends clicks either to playback or to an
 * episode list. On creation the fragment sets up its headers, colors and one shared rows adapter.
 * It then picks a content source: the in-memory cache when the stored cache flag is valid.
 * Otherwise it passes saved credentials to a loading screen, or sends the user to login, and
 * finishes its activity in either case. The content loaders build a Playlist, fetch lists in a
 * coroutine tied to the fragment's lifecycle, and pass them to displayContent, which appends one
 * row per non-empty list. Every clicked Channel goes through playChannel, which also recognizes a
 * special refresh item.
 */
package com.dalnolor.apppro.ui.tv

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.lifecycle.lifecycleScope

import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.ui.BasicMainActivity
import com.dalnolor.apppro.ui.LoadingActivity
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager

import kotlinx.coroutines.launch

class TvBrowseFragment : BrowseSupportFragment() {

    /**
     * Holds every row on the browse screen. setupUI creates it, so setupUI must run before
     * displayContent or addRefreshOption appends to it; otherwise the lateinit access throws.
     */
    private lateinit var rowsAdapter: ArrayObjectAdapter

    /**
     * The order matters: setupUI creates rowsAdapter, and on the cached path loadData calls
     * displayContent right away, in the same call.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupUI()
        loadData()
    }

    private fun setupUI() {
        title = getString(R.string.app_name)
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true

        brandColor = resources.getColor(R.color.md_theme_primary, null)
        searchAffordanceColor = resources.getColor(R.color.md_theme_secondary, null)

        // The outer ListRowPresenter draws each ListRow, and each row carries its own inner
        // adapter that uses ChannelPresenter for its items.
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        adapter = rowsAdapter
        
        // Set up click listener for channels
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            when (item) {
                is Channel -> {
                    if (item.category == "Series") {
                        // Direct to episodes for series
                        Log.d("TvMainActivity", "Series clicked: ${item.name}, playing directly")
                        playChannel(item)
                    } else {
                        playChannel(item)
                    }
                }
            }
        }
    }

    /**
     * The sources are tried in a fixed order: memory cache, then saved credentials, then login.
     * Each path that leaves this screen finishes the activity, so Back does not return to an empty
     * browse screen.
     */
    private fun loadData() {
        val prefsManager = PreferencesManager(requireActivity())
        
        // Try memory cache first
        if (prefsManager.isContentCacheValid() && ContentCache.hasContent()) {
            Log.d("TvMainActivity", "Using memory cached content - immediate display")
            val liveChannels = ContentCache.liveChannels
            val movies = ContentCache.movies
            val series = ContentCache.series
            Log.d("TvMainActivity", "Memory cached: ${liveChannels.size} channels, ${movies.size} movies, ${series.size} series")
            displayContent(liveChannels, movies, series)
            return
        }
        
        // Disk cache is skipped for large datasets
        if (prefsManager.isContentCacheValid()) {
            Log.d("TvMainActivity", "Memory cache empty but cache valid - skipping disk cache for large datasets")
        }
        
        // Reload from saved credentials if available
        if (prefsManager.hasValidCredentials()) {
            Log.d("TvMainActivity", "No cache available, reloading from saved credentials")
            // The saved values go to LoadingActivity as extras under the keys server_url, username
            // and password.
            val (savedUrl, savedUser, savedPass) = prefsManager.getSavedCredentials()
            
            val intent = Intent(requireActivity(), LoadingActivity::class.java).apply {
                putExtra("server_url", savedUrl)
                putExtra("username", savedUser)
                putExtra("password", savedPass)
            }
            startActivity(intent)
            requireActivity().finish()
            return
        }
        
        // If no cache and no credentials, return to login
        Log.d("TvMainActivity", "No valid cache or credentials, redirecting to login")
        // With neither cache nor credentials, the login screen starts and this activity finishes.
        startActivity(Intent(requireActivity(), BasicMainActivity::class.java))
        requireActivity().finish()
    }
    
    /**
     * Builds a single Xtream playlist from the arguments and loads only live channels, at most 500
     * of them. Movies and series are passed on as empty lists.
     */
    private fun loadMinimalContent(serverUrl: String?, username: String?, password: String?, originalLiveCount: Int, originalSeriesCount: Int) {
        val parser = PlaylistParser()
        // A null serverUrl becomes an empty URL string. The playlist is built here rather than
        // looked up, with id 1 and the current time as createdAt.
        val playlist = Playlist(
            id = 1,
            name = "IPTV Playlist",
            url = serverUrl ?: "",
            type = PlaylistType.XTREAM,
            username = username,
            password = password,
            isActive = true,
            createdAt = System.currentTimeMillis()
        )
        
        // lifecycleScope cancels this coroutine when the fragment's lifecycle is destroyed, so a
        // parse still running at that point does not go on to display.
        lifecycleScope.launch {
            try {
                // Only load channels - no movies or series
                val channels = parser.parseXtreamLiveChannels(playlist).take(500)
                val movies = emptyList<Channel>() // Skip movies
                val series = emptyList<Channel>() // Skip series
                
                Log.d("TvMainActivity", "Fire device: Loading channels only to prevent memory crash")
                Log.d("TvMainActivity", "Minimal load: ${channels.size} channels, ${series.size} series")
                
                displayContent(channels, movies, series)
            } catch (e: Exception) {
                Log.e("TvMainActivity", "Minimal loading failed", e)
                // Any exception from parsing ends in showErrorAndReturn, which finishes the
                // activity after a short delay.
                showErrorAndReturn("Content loading failed: ${e.message}")
            }
        }
    }
    
    /**
     * Each non-empty list becomes one ListRow, appended to rowsAdapter in the order live, movies,
     * series, with header ids 0, 1 and 2. Existing rows are not cleared, so a second call adds a
     * second set of rows.
     */
    private fun displayContent(liveChannels: List<Channel>, movies: List<Channel>, series: List<Channel>) {
        Log.d("TvMainActivity", "Displaying content: ${liveChannels.size} channels, ${movies.size} movies, ${series.size} series")
        
        // Live Channels row
        if (liveChannels.isNotEmpty()) {
            val channelsAdapter = ArrayObjectAdapter(ChannelPresenter())
            liveChannels.forEach { channelsAdapter.add(it) }
            // The header text includes the list size; for example, a list of 200 channels shows
            // 200 in parentheses.
            val channelsHeader = HeaderItem(0, "\ud83d\udcfa Live TV (${liveChannels.size})")
            rowsAdapter.add(ListRow(channelsHeader, channelsAdapter))
        }
        
        // Movies row
        if (movies.isNotEmpty()) {
            val moviesAdapter = ArrayObjectAdapter(ChannelPresenter())
            movies.forEach { moviesAdapter.add(it) }
            val moviesHeader = HeaderItem(1, "\ud83c\udfac Movies (${movies.size})")
            rowsAdapter.add(ListRow(moviesHeader, moviesAdapter))
        }
        
        // Series row
        if (series.isNotEmpty()) {
            val seriesAdapter = ArrayObjectAdapter(ChannelPresenter())
            series.forEach { seriesAdapter.add(it) }
            val seriesHeader = HeaderItem(2, "\ud83d\udcfa TV Series (${series.size})")
            rowsAdapter.add(ListRow(seriesHeader, seriesAdapter))
        }
        
        // If no content loaded, return to login
        if (liveChannels.isEmpty() && movies.isEmpty() && series.isEmpty()) {
            Log.e("TvMainActivity", "No content loaded - returning to login")
            val errorAdapter = ArrayObjectAdapter(ChannelPresenter())
            errorAdapter.add(Channel("error", "No content available - Check connection", "", "", "Error", "", 0))
            val errorHeader = HeaderItem(0, "\u26a0\ufe0f Loading Failed")
            rowsAdapter.add(ListRow(errorHeader, errorAdapter))
            
            // Auto-return to login after 3 seconds
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                requireActivity().finish()
            }, 3000)
        }
    }
    
    /**
     * Only logs the message; nothing appears on screen before the activity finishes 1000 ms later.
     */
    private fun showErrorAndReturn(message: String) {
        Log.e("TvMainActivity", message)
        // Return to login after 1 second
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            requireActivity().finish()
        }, 1000)
    }
    
    /**
     * Loads live channels, movies and series, with limits that depend on the device type. Each
     * list has its own try/catch, so a failed category becomes an empty list while the others
     * still display. The outer catch covers errors outside those blocks, such as device detection.
     */
    private fun loadFullContent(serverUrl: String?, username: String?, password: String?) {
        val parser = PlaylistParser()
        val playlist = Playlist(
            id = 1,
            name = "IPTV Playlist",
            url = serverUrl ?: "",
            type = PlaylistType.XTREAM,
            username = username,
            password = password,
            isActive = true,
            createdAt = System.currentTimeMillis()
        )
        
        lifecycleScope.launch {
            try {
                // Detect device type for content loading limits
                val deviceType = com.dalnolor.apppro.utils.DeviceUtils.getDeviceType(requireContext())
                // Only these two DeviceType values count as the restricted case; every other type
                // takes the larger limits.
                val isAmazonDevice = deviceType == com.dalnolor.apppro.utils.DeviceType.FIRE_TV ||
                                   deviceType == com.dalnolor.apppro.utils.DeviceType.FIRE_TABLET
                
                Log.d("TvMainActivity", "Device type: $deviceType, Amazon device: $isAmazonDevice")
                
                // Set limits based on device type
                val seriesLimit = if (isAmazonDevice) 50 else 200   // Conservative for Amazon
                val channelsLimit = if (isAmazonDevice) 200 else 1000
                
                Log.d("TvMainActivity", "Loading with limits - Channels: $channelsLimit, Series: $seriesLimit")
                
                val liveChannels = try {
                    parser.parseXtreamLiveChannels(playlist).take(channelsLimit)
                } catch (e: Exception) {
                    Log.e("TvMainActivity", "Failed to load channels: ${e.message}")
                    emptyList()
                }
                
                // Movies are not fetched on the restricted types. Elsewhere the whole movie list
                // is kept, with no take() cap.
                val movies = if (isAmazonDevice) {
                    // Skip movies on Amazon devices
                    Log.d("TvMainActivity", "Skipping movies on Fire device - prevents crash")
                    emptyList<Channel>()
                } else {
                    try {
                        parser.parseXtreamMovies(playlist)
                    } catch (e: Exception) {
                        Log.w("TvMainActivity", "Movies failed: ${e.message}")
                        emptyList()
                    }
                }
                
                val series = if (isAmazonDevice) {
                    // Skip series on Amazon devices
                    Log.d("TvMainActivity", "Skipping series on Fire device - prevents crash")
                    emptyList<Channel>()
                } else {
                    try {
                        parser.parseXtreamSeries(playlist).take(seriesLimit)
                    } catch (e: Exception) {
                        Log.e("TvMainActivity", "Failed to load series: ${e.message}")
                        emptyList()
                    }
                }
            
                Log.d("TvMainActivity", "Successfully loaded ${liveChannels.size} live channels, ${movies.size} movies, ${series.size} series")
            
                displayContent(liveChannels, movies, series)
            } catch (e: Exception) {
                Log.e("TvMainActivity", "Failed to load IPTV content", e)
                showErrorAndReturn("Loading failed: ${e.message}")
            }
        }
    }
    
    /**
     * Every click reaches this method, so routing decisions belong here rather than in the
     * listener.
     */
    private fun playChannel(channel: Channel) {
        Log.d("TvMainActivity", "Channel clicked: ${channel.name}, category: ${channel.category}, isLive: ${channel.isLive}")
        
        // Handle special system actions
        if (channel.id == "refresh_content") {
            refreshContent()
            return
        }
        
        // A channel opens the episode list if its category is Series, or if it is not live and its
        // URL contains /series/. So a non-live item whose URL contains /series/ goes to episodes
        // even under another category. Everything else, including live items, goes to
        // PlayerActivity with the URL and name.
        if (channel.category == "Series" || (!channel.isLive && channel.url.contains("/series/"))) {
            // Launch SeriesEpisodesActivity for TV series episodes
            Log.d("TvMainActivity", "Opening series episodes for: ${channel.name}")
            val episodesIntent = Intent(requireActivity(), SeriesEpisodesActivity::class.java).apply {
                putExtra("series_id", channel.id)
                putExtra("series_name", channel.name)
                putExtra("series_url", channel.url)
            }
            startActivity(episodesIntent)
        } else {
            // Launch PlayerActivity for direct streaming
            Log.d("TvMainActivity", "Playing directly: ${channel.name}")
            startActivity(
                PlayerActivity.createIntent(
                    context = requireActivity(),
                    streamUrl = channel.url,
                    streamTitle = channel.name
                )
            )
        }
    }
    
    /**
     * Marks the content cache invalid first. It then restarts loading only when all three saved
     * credentials are non-null; otherwise nothing more happens and the current screen stays open.
     */
    private fun refreshContent() {
        // Clear cache and reload
        val prefsManager = PreferencesManager(requireActivity())
        prefsManager.invalidateContentCache()
        
        val (savedUrl, savedUser, savedPass) = prefsManager.getSavedCredentials()
        
        if (savedUrl != null && savedUser != null && savedPass != null) {
            val intent = Intent(requireActivity(), LoadingActivity::class.java).apply {
                putExtra("server_url", savedUrl)
                putExtra("username", savedUser)
                putExtra("password", savedPass)
            }
            startActivity(intent)
            requireActivity().finish()
        }
    }
    
    /**
     * Appends an Options row holding one Channel whose id is refresh_content, the id playChannel
     * intercepts. Header id 999 keeps this row apart from the content ids 0 to 2.
     */
    private fun addRefreshOption() {
        val refreshAdapter = ArrayObjectAdapter(ChannelPresenter())
        // The constructor arguments are positional up to isLive, which is named and set to false.
        // The id here must match the string checked in playChannel.
        refreshAdapter.add(Channel(
            "refresh_content",
            "\ud83d\udd04 Refresh Content",
            "",
            null,
            "System",
            null,
            0L,
            isLive = false
        ))
        
        val refreshHeader = HeaderItem(999, "Options")
        rowsAdapter.add(ListRow(refreshHeader, refreshAdapter))
        Log.d("TvMainActivity", "Refresh option available")
    }
}
