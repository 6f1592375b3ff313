/*
 * Shows the episodes of one season of a series and starts playback when one is picked. onCreate
 * binds the views, wires the back button and D-pad handling, reads the series id, name, url and
 * season number from the launching intent, then loads episodes on an IO coroutine. If any saved
 * credential is missing it builds demo episodes. Otherwise it fetches every episode of the series
 * through PlaylistParser and keeps those that match the season. The list goes back to the main
 * thread to fill the RecyclerView, and a tapped episode's url and title are sent to
 * PlayerActivity.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeasonEpisodesActivity : AppCompatActivity() {
    
    private lateinit var backButton: ImageView
    private lateinit var seasonTitle: TextView
    private lateinit var episodesRecycler: RecyclerView
    private lateinit var loadingIndicator: ProgressBar
    
    private var seriesId: String = ""
    private var seriesName: String = ""
    private var seriesUrl: String = ""
    private var seasonNumber: Int = 1
    /**
     * Written from the IO coroutine and then handed to the main thread; it stays empty until a
     * load finishes.
     */
    private var episodes: List<Channel> = emptyList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_season_episodes)
        
        // The order matters: the views must exist before loadSeasonData sets the title, and
        // loadEpisodes reads seriesId and seasonNumber that loadSeasonData fills in.
        initViews()
        setupClickListeners()
        loadSeasonData()
        loadEpisodes()
    }
    
    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        seasonTitle = findViewById(R.id.season_title)
        episodesRecycler = findViewById(R.id.episodes_recycler)
        loadingIndicator = findViewById(R.id.loading_indicator)
    }
    
    private fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }
        
        // Fire TV remote control support
        setupFireTVNavigation()
    }
    
    private fun setupFireTVNavigation() {
        val focusableViews = listOf(backButton, episodesRecycler)
        
        // Only ACTION_DOWN is handled, so key-up events fall through. Returning true consumes a
        // key; returning false leaves the platform's default focus search to act.
        focusableViews.forEach { view ->
            view.setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Up moves from the list to the back button and Down moves from the
                            // back button to the list; any other view lets the default handling
                            // decide.
                            if (v.id == R.id.episodes_recycler) {
                                backButton.requestFocus()
                                true
                            } else {
                                false
                            }
                        }
                        
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            if (v.id == R.id.back_button) {
                                episodesRecycler.requestFocus()
                                true
                            } else {
                                false
                            }
                        }
                        
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            v.performClick()
                            true
                        }
                        
                        else -> false
                    }
                } else {
                    false
                }
            }
        }
        
        // Set focus listeners for visual feedback
        focusableViews.forEach { view ->
            view.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // isSelected follows focus so selector drawables can show a highlight, and
                    // invalidate forces a redraw.
                    v.isSelected = true
                    v.invalidate()
                } else {
                    v.isSelected = false
                    v.invalidate()
                }
            }
        }
        
        // Start with episodes focused for Fire TV
        episodesRecycler.post {
            // Posted so the request runs after the first layout pass, when the RecyclerView can
            // take focus.
            episodesRecycler.requestFocus()
        }
    }
    
    private fun loadSeasonData() {
        // A missing id becomes an empty string and is still passed to the parser; a missing season
        // number falls back to 1.
        seriesId = intent.getStringExtra("series_id") ?: ""
        seriesName = intent.getStringExtra("series_name") ?: "Unknown Series"
        seriesUrl = intent.getStringExtra("series_url") ?: ""
        seasonNumber = intent.getIntExtra("season_number", 1)
        
        seasonTitle.text = "$seriesName - Season $seasonNumber"
    }
    
    private fun loadEpisodes() {
        loadingIndicator.visibility = View.VISIBLE
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val preferencesManager = PreferencesManager(this@SeasonEpisodesActivity)
                val credentials = preferencesManager.getSavedCredentials()
                
                // All three parts of the Triple must be non-null to use the network path; any null
                // switches to the demo list, and return@launch skips the fetch.
                if (credentials.first == null || credentials.second == null || credentials.third == null) {
                    episodes = createDemoEpisodesForSeason(seasonNumber)
                    withContext(Dispatchers.Main) {
                        loadingIndicator.visibility = View.GONE
                        setupEpisodesRecycler(episodes)
                    }
                    return@launch
                }
                
                val playlistParser = PlaylistParser()
                val allEpisodes = playlistParser.parseXtreamSeriesEpisodes(
                    credentials.first!!,
                    credentials.second!!,
                    credentials.third!!,
                    seriesId
                )
                
                // Filter episodes for this season
                episodes = allEpisodes.filter { episode ->
                    // Try to extract season number from category or name
                    val seasonMatch = Regex("Season (\\d+)").find(episode.category)
                    // The category's "Season N" wins over the name. Otherwise the first "S"
                    // followed by digits in the name is used, so "S03E04" gives 3 and "S01E05"
                    // gives 1, because toIntOrNull drops leading zeros. A number that does not
                    // parse never matches.
                    if (seasonMatch != null) {
                        seasonMatch.groupValues[1].toIntOrNull() == seasonNumber
                    } else {
                        // Try to match patterns like S01E01, S01E02
                        val episodeMatch = Regex("S(\\d+)").find(episode.name)
                        if (episodeMatch != null) {
                            episodeMatch.groupValues[1].toIntOrNull() == seasonNumber
                        } else {
                            // Episodes that match no pattern all appear under season 1 and never
                            // under any other season.
                            seasonNumber == 1 // Default to season 1 if no pattern found
                        }
                    }
                }
                
                withContext(Dispatchers.Main) {
                    loadingIndicator.visibility = View.GONE
                    setupEpisodesRecycler(episodes)
                }
            } catch (e: Exception) {
                Log.e("SeasonEpisodesActivity", "Error loading episodes: ${e.message}")
                // A failure while fetching or filtering shows no invented episodes.
                episodes = emptyList()
                // The list is still rebuilt, so the spinner hides and an empty list replaces any
                // earlier one.
                withContext(Dispatchers.Main) {
                    loadingIndicator.visibility = View.GONE
                    setupEpisodesRecycler(episodes)
                }
            }
        }
    }
    
    private fun createDemoEpisodesForSeason(season: Int): List<Channel> {
        // Season 1 gets 6 episodes, season 2 gets 4, season 3 gets 3 and any other season gets 5.
        val episodeCount = when (season) {
            1 -> 6
            2 -> 4 
            3 -> 3
            else -> 5
        }
        
        return (1..episodeCount).map { episodeNum ->
            val episodeId = "s${season}e$episodeNum"
            // For example, season 2 episode 3 gives the id "s2e3", the name "S02E03 - Episode 3"
            // and a duration of 35+9 : 15+6, that is "44:21". Every demo episode shares seriesUrl.
            val episodeName = "S${season.toString().padStart(2, '0')}E${episodeNum.toString().padStart(2, '0')} - Episode $episodeNum"
            
            Channel(
                id = episodeId,
                name = episodeName,
                url = seriesUrl,
                category = "Episode $episodeNum",
                duration = "${35 + episodeNum * 3}:${(15 + episodeNum * 2).toString().padStart(2, '0')}"
            )
        }
    }
    
    private fun setupEpisodesRecycler(episodesList: List<Channel>) {
        // Each call installs a new layout manager and adapter, so the whole list is replaced and
        // no state from the old adapter is kept.
        episodesRecycler.layoutManager = LinearLayoutManager(this)
        val adapter = SeriesEpisodeAdapter(episodesList) { episode ->
            playEpisode(episode)
        }
        episodesRecycler.adapter = adapter
    }
    
    private fun playEpisode(episode: Channel) {
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("stream_url", episode.url)
        // The player's title joins the series name with the episode name, and auto_play asks it to
        // start at once.
        intent.putExtra("channel_name", "$seriesName - ${episode.name}")
        intent.putExtra("auto_play", true)
        startActivity(intent)
    }
}
