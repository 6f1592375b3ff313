/*
 * Shows a series' episodes on a TV browse screen, one row per season, and starts playback when an
 * episode card is clicked. onCreate attaches a BrowseSupportFragment and then runs setupUI, which
 * sets the title and click handling, and loadEpisodes. loadEpisodes checks the saved credentials
 * and fetches the episodes through PlaylistParser off the main thread. Every outcome ends by
 * replacing the fragment's adapter, either with season rows from setupEpisodeRows or with the
 * single message row from showNoEpisodesMessage.
 */
package com.dalnolor.apppro.ui.tv

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.lifecycle.lifecycleScope
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Expects the launching intent to carry series_id and, optionally, series_name. Without series_id
 * nothing is loaded and the browse fragment never receives an adapter.
 */
class SeriesEpisodesActivity : FragmentActivity() {
    
    /**
     * Created in onCreate. Each display method sets a new adapter on it, and that adapter replaces
     * whatever rows were shown before.
     */
    private lateinit var browseFragment: BrowseSupportFragment
    private lateinit var parser: PlaylistParser
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        parser = PlaylistParser()
        browseFragment = BrowseSupportFragment()
        
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, browseFragment)
            .commit()
        
        // Both calls use browseFragment and parser, so they must come after the assignments above.
        setupUI()
        loadEpisodes()
    }
    
    private fun setupUI() {
        // Falls back to the title "Episodes" when the intent has no series_name.
        val seriesName = intent.getStringExtra("series_name") ?: "Episodes"
        
        browseFragment.title = seriesName
        // Hides the side header column, so the season rows appear without a header panel to
        // navigate.
        browseFragment.headersState = BrowseSupportFragment.HEADERS_DISABLED
        browseFragment.isHeadersTransitionOnBackEnabled = true
        
        // Add click listener for episodes
        browseFragment.onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is Channel && item.url.isNotEmpty()) {
                playEpisode(item)
            }
        }
    }
    
    private fun loadEpisodes() {
        // A missing id returns silently, leaving the screen blank rather than showing the message
        // row.
        val seriesId = intent.getStringExtra("series_id") ?: return
        val seriesName = intent.getStringExtra("series_name") ?: "Series"
        
        // Use saved credentials from preferences
        val preferencesManager = PreferencesManager(this)
        
        // Stops before any network call, so missing credentials show the same message row as an
        // empty result.
        if (!preferencesManager.hasValidCredentials()) {
            Log.e("SeriesEpisodesActivity", "No valid credentials found")
            showNoEpisodesMessage()
            return
        }
        
        // Destructures the saved credentials into three values. Any that are null become empty
        // strings when the Playlist is built below.
        val (serverUrl, username, password) = preferencesManager.getSavedCredentials()
        
        // This runs on the main thread so the adapter can be set directly; only the parse moves to
        // IO. It is cancelled when the screen is destroyed.
        lifecycleScope.launch {
            try {
                // Wraps the saved server and credentials into a Playlist of type XTREAM with the
                // fixed id 1L for the parser call.
                val playlist = Playlist(
                    1L,
                    "Xtream IPTV",
                    serverUrl ?: "",
                    PlaylistType.XTREAM,
                    username ?: "",
                    password ?: ""
                )
                
                // Load real episodes from API
                val episodes = withContext(Dispatchers.IO) {
                    parser.parseXtreamSeriesEpisodes(playlist, seriesId)
                }
                
                // An empty list and an exception both end at the message row, so the user never
                // sees a blank screen after a fetch.
                if (episodes.isNotEmpty()) {
                    Log.d("SeriesEpisodesActivity", "Loaded ${episodes.size} real episodes from API")
                    setupEpisodeRows(episodes)
                } else {
                    Log.w("SeriesEpisodesActivity", "No episodes from API, showing message")
                    showNoEpisodesMessage()
                }
            } catch (e: Exception) {
                Log.e("SeriesEpisodesActivity", "Failed to load episodes", e)
                // A failed request shows the message row, not invented episodes
                showNoEpisodesMessage()
            }
        }
    }
    
    private fun createSampleEpisodes(seriesId: String, seriesName: String): List<Channel> {
        val episodes = mutableListOf<Channel>()
        
        // Create sample episodes for the series
        for (season in 1..2) {
            for (episode in 1..5) {
                val episodeId = "${seriesId}${season.toString().padStart(2, '0')}${episode.toString().padStart(2, '0')}"
                episodes.add(
                    Channel(
                        id = episodeId,
                        name = "S${season}E${episode} - $seriesName Episode $episode",
                        url = "http://series.example/series/USERNAME/PASSWORD/$episodeId.mp4",
                        category = "Episode",
                        playlistId = 1L
                    )
                )
            }
        }
        
        return episodes
    }
    
    private fun displayEpisodes(episodes: List<Channel>) {
        val mainAdapter = ArrayObjectAdapter(ListRowPresenter())
        
        if (episodes.isNotEmpty()) {
            // Put all episodes in one list without season sorting
            val cardPresenter = ChannelPresenter()
            val episodesAdapter = ArrayObjectAdapter(cardPresenter).apply {
                episodes.forEach { add(it) }
            }
            
            val headerItem = HeaderItem(0, "Episodes")
            mainAdapter.add(ListRow(headerItem, episodesAdapter))
        }
        
        browseFragment.adapter = mainAdapter
    }
    
    /**
     * Builds one ListRow per season and sets them all on the browse fragment as its new adapter.
     */
    private fun setupEpisodeRows(episodes: List<Channel>) {
        val mainAdapter = ArrayObjectAdapter(ListRowPresenter())
        
        // Group episodes by season
        val episodesBySeason = episodes.groupBy { episode ->
            val seasonMatch = Regex("S(\\d+)E").find(episode.name)
            // Reads the season from the digits between "S" and "E" in the name. "S2E5 - Pilot"
            // goes to season 2, and a name with no match, such as "Bonus clip", goes to season 1.
            seasonMatch?.groupValues?.get(1)?.toIntOrNull() ?: 1
        }
        
        // Create row for each season
        episodesBySeason.keys.sorted().forEach { seasonNum ->
            val seasonEpisodes = episodesBySeason[seasonNum] ?: emptyList()
            val cardPresenter = ChannelPresenter()
            val episodesAdapter = ArrayObjectAdapter(cardPresenter).apply {
                seasonEpisodes.forEach { add(it) }
            }
            
            // Example: five episodes in season 2 give the header "Season 2 (5 episodes)".
            val headerItem = HeaderItem("Season $seasonNum (${seasonEpisodes.size} episodes)")
            mainAdapter.add(ListRow(headerItem, episodesAdapter))
        }
        
        browseFragment.adapter = mainAdapter
    }
    
    private fun playEpisode(episode: Channel) {
        Log.d("SeriesEpisodesActivity", "Playing episode: ${episode.name}")
        // Passes the episode's url and name to the player screen.
        val intent = PlayerActivity.createIntent(this, episode.url, episode.name)
        startActivity(intent)
    }
    
    /**
     * The message is a Channel so ChannelPresenter can render it. Its url is empty, so clicking it
     * plays nothing.
     */
    private fun showNoEpisodesMessage() {
        // Uses the same "Episodes" header, so this single row takes the place of the episode rows.
        val mainAdapter = ArrayObjectAdapter(ListRowPresenter())
        val messageAdapter = ArrayObjectAdapter(ChannelPresenter()).apply {
            add(Channel(
                id = "no_episodes",
                name = "No episodes available for this series",
                url = "",
                category = "Message",
                playlistId = 1L
            ))
        }
        
        val headerItem = HeaderItem(0, "Episodes")
        mainAdapter.add(ListRow(headerItem, messageAdapter))
        browseFragment.adapter = mainAdapter
    }
}
