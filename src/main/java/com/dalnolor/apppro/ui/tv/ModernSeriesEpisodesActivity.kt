/*
 * Shows the episodes of one series on a TV screen, using the series id and name passed in the
 * launching intent. onCreate binds the views, gives the list an initially empty adapter whose
 * click handler opens the player, and then starts loadEpisodes. That method reads saved
 * credentials, builds an Xtream playlist and fetches episodes on the lifecycle coroutine scope.
 * Every outcome, whether success, empty result or error, goes through displayEpisodes, which fills
 * the adapter, sets the count text and chooses between the list and the empty state.
 */
package com.dalnolor.apppro.ui.tv

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.PreferencesManager
import kotlinx.coroutines.launch

/**
 * Modern Series Episodes Activity - Episode list
 */
class ModernSeriesEpisodesActivity : FragmentActivity() {
    
    private lateinit var episodesRecycler: RecyclerView
    private lateinit var seriesTitle: TextView
    private lateinit var episodeCount: TextView
    private lateinit var btnBack: Button
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var emptyState: View
    
    private lateinit var episodeAdapter: EpisodeAdapter
    lateinit var parser: PlaylistParser
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initializeViews, because findViewById looks only inside
        // this content view.
        setContentView(R.layout.activity_series_episodes_modern)
        
        parser = PlaylistParser()
        // The lateinit views must be assigned here before the later setup calls touch them, or
        // they throw UninitializedPropertyAccessException.
        initializeViews()
        setupRecyclerView()
        setupButtons()
        loadEpisodes()
    }
    
    private fun initializeViews() {
        seriesTitle = findViewById(R.id.series_title)
        episodeCount = findViewById(R.id.episode_count)
        btnBack = findViewById(R.id.btn_back)
        loadingIndicator = findViewById(R.id.loading_indicator)
        episodesRecycler = findViewById(R.id.episodes_recycler)
        emptyState = findViewById(R.id.empty_state)
        
        val seriesName = intent.getStringExtra("series_name") ?: "Series Episodes"
        seriesTitle.text = seriesName
    }
    
    private fun setupRecyclerView() {
        // The adapter starts with no items, and displayEpisodes later swaps in the fetched list
        // through updateEpisodes.
        episodeAdapter = EpisodeAdapter(emptyList()) { episode ->
            playEpisode(episode)
        }
        
        episodesRecycler.layoutManager = LinearLayoutManager(this)
        episodesRecycler.adapter = episodeAdapter
        episodesRecycler.isFocusable = true
    }
    
    private fun setupButtons() {
        btnBack.setOnClickListener { finish() }
        btnBack.isFocusable = true
    }
    
    private fun loadEpisodes() {
        // Without a series id nothing is fetched, and the views stay as the layout defines them,
        // since showLoading is never reached.
        val seriesId = intent.getStringExtra("series_id") ?: return
        val seriesName = intent.getStringExtra("series_name") ?: "Series"
        
        showLoading(true)
        
        val preferencesManager = PreferencesManager(this)
        
        // Missing credentials skip the coroutine entirely and show the empty state straight away.
        if (!preferencesManager.hasValidCredentials()) {
            Log.e("ModernSeriesEpisodesActivity", "No valid credentials found")
            showEmptyState()
            return
        }
        
        // The saved credentials are destructured into server URL, username and password, and each
        // of them may be null.
        val (serverUrl, username, password) = preferencesManager.getSavedCredentials()
        
        lifecycleScope.launch {
            try {
                // A null server URL becomes an empty string, so the parser still gets a non-null
                // URL.
                val playlist = Playlist(
                    id = 1,
                    name = "Xtream IPTV",
                    url = serverUrl ?: "",
                    type = PlaylistType.XTREAM,
                    username = username,
                    password = password
                )
                
                // Try to get real episodes from API
                val episodes = parser.parseXtreamSeriesEpisodes(playlist, seriesId)
                
                // An empty API result shows the empty state.
                if (episodes.isNotEmpty()) {
                    Log.d("ModernSeriesEpisodesActivity", "Loaded ${episodes.size} episodes from API")
                    displayEpisodes(episodes)
                } else {
                    Log.w("ModernSeriesEpisodesActivity", "No episodes from API")
                    displayEpisodes(emptyList())
                }
                
            } catch (e: Exception) {
                // Any failure while fetching shows the same empty state as an empty result.
                Log.e("ModernSeriesEpisodesActivity", "Failed to load episodes", e)
                // Because errors are caught here, a network or parse failure never crashes the
                // screen.
                displayEpisodes(emptyList())
            }
        }
    }
    
    fun createSampleEpisodes(seriesId: String, seriesName: String): List<Channel> {
        val episodes = mutableListOf<Channel>()
        val preferencesManager = PreferencesManager(this)
        val (serverUrl, username, password) = preferencesManager.getSavedCredentials()
        
        // Create 2 seasons with 6 episodes each
        for (season in 1..2) {
            for (episode in 1..6) {
                // The id joins the series id with a two-digit season and a two-digit episode, so
                // series "42", season 1, episode 3 gives "420103".
                val episodeId = "${seriesId}${season.toString().padStart(2, '0')}${episode.toString().padStart(2, '0')}"
                val episodeName = "S${season}E${episode} - Episode $episode"
                
                // Create stream URL for Xtream Codes API
                val streamUrl = "${serverUrl ?: ""}/series/${username ?: ""}/${password ?: ""}/${episodeId}.mp4"
                
                episodes.add(Channel(
                    id = episodeId,
                    name = episodeName,
                    url = streamUrl,
                    logo = "https://via.placeholder.com/300x169/1E1E2C/FFFFFF?text=S${season}E${episode}",
                    category = "Episode",
                    playlistId = 1L
                ))
            }
        }
        
        return episodes
    }
    
    fun displayEpisodes(episodes: List<Channel>) {
        episodeAdapter.updateEpisodes(episodes)
        // For an empty list this text is immediately replaced by showEmptyState with "No episodes
        // available".
        episodeCount.text = "${episodes.size} episodes available"
        // Calling showLoading(false) makes the list visible first, and the empty branch below
        // hides it again.
        showLoading(false)
        
        if (episodes.isEmpty()) {
            showEmptyState()
        } else {
            // Ensure proper focus on RecyclerView - only after episodes are loaded
            episodesRecycler.visibility = View.VISIBLE
            emptyState.visibility = View.GONE
            // Focus is posted so it runs after the next layout pass, once the RecyclerView has
            // child rows that can take focus.
            episodesRecycler.post {
                episodesRecycler.requestFocus()
            }
        }
    }
    
    private fun playEpisode(episode: Channel) {
        Log.d("ModernSeriesEpisodesActivity", "Playing episode: ${episode.name}")
        
        // Only the episode's URL and name reach the player, so no other Channel fields travel with
        // it.
        val intent = PlayerActivity.createIntent(this, episode.url, episode.name)
        startActivity(intent)
    }
    
    private fun showLoading(show: Boolean) {
        loadingIndicator.visibility = if (show) View.VISIBLE else View.GONE
        episodesRecycler.visibility = if (show) View.GONE else View.VISIBLE
        // The empty state is hidden both while loading and after loading ends, so only
        // showEmptyState can reveal it.
        emptyState.visibility = View.GONE
    }
    
    private fun showEmptyState() {
        loadingIndicator.visibility = View.GONE
        episodesRecycler.visibility = View.GONE
        emptyState.visibility = View.VISIBLE
        episodeCount.text = "No episodes available"
    }
}
