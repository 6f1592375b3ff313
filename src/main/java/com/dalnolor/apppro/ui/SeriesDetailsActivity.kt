/*
 * Shows a series' details screen: the header is filled from the launching intent's extras, then
 * episodes load off the main thread and are grouped into seasons for a horizontal list. onCreate
 * binds the lateinit views first and reads the extras before loading, so seriesId and seriesUrl
 * are set when the background work reads them. Episodes come from PlaylistParser with saved
 * credentials, from a built-in demo list when any credential is missing, or are empty after a
 * failure. Every path ends in extractSeasonsFromEpisodes then setupSeasonsRecycler, and choosing a
 * season opens SeasonEpisodesActivity.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailsActivity : AppCompatActivity() {
    
    private lateinit var backButton: ImageView
    private lateinit var seriesPoster: ImageView
    private lateinit var seriesTitle: TextView
    private lateinit var directorText: TextView
    private lateinit var releaseDateText: TextView
    private lateinit var castText: TextView
    private lateinit var genreText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var ratingStars: LinearLayout
    private lateinit var seasonsRecycler: RecyclerView
    private lateinit var loadingIndicator: ProgressBar
    
    /**
     * Set from the "series_id" extra, or left empty when it is absent; it is sent to the parser
     * and passed on to SeasonEpisodesActivity.
     */
    private var seriesId: String = ""
    /**
     * Defaults to "Unknown Series" when the extra is missing; this text is also what
     * generateUniqueRating hashes, so the same name always gives the same fallback rating.
     */
    private var seriesName: String = ""
    private var seriesUrl: String = ""
    /**
     * Replaced as a whole list by loadEpisodes on a background thread, then read on the main
     * thread to build seasons.
     */
    private var episodes: List<Channel> = emptyList()
    /**
     * Derived from episodes by extractSeasonsFromEpisodes and handed to the adapter; it holds
     * counts only, not the episodes themselves.
     */
    private var seasons: List<Season> = emptyList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_details)
        
        // Must run first: every later step writes to the lateinit views, and touching one before
        // assignment throws.
        initViews()
        setupClickListeners()
        // Reads the intent extras; it has to come before loadEpisodes, whose background work and
        // demo list use seriesId and seriesUrl.
        loadSeriesMetadata()
        loadEpisodes()
    }
    
    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        seriesPoster = findViewById(R.id.series_poster)
        seriesTitle = findViewById(R.id.series_title)
        directorText = findViewById(R.id.director_text)
        releaseDateText = findViewById(R.id.release_date_text)
        castText = findViewById(R.id.cast_text)
        genreText = findViewById(R.id.genre_text)
        descriptionText = findViewById(R.id.description_text)
        ratingStars = findViewById(R.id.rating_stars)
        seasonsRecycler = findViewById(R.id.seasons_recycler)
        loadingIndicator = findViewById(R.id.loading_indicator)
    }
    
    private fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }
        
        // Set up Fire TV remote navigation
        setupFireTVNavigation()
    }
    
    /**
     * Links the back button and the season list for D-pad use: key presses move focus between the
     * two, and focus changes change how each looks.
     */
    private fun setupFireTVNavigation() {
        // Interactive elements reachable with the Fire TV remote
        val focusableViews = listOf(
            backButton,
            seasonsRecycler
        )
        
        // Enable Fire TV keyboard navigation with proper action handling
        focusableViews.forEach { view ->
            view.setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Returning true consumes the key; false lets the view and the system handle
                    // it as usual.
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            android.util.Log.d("SeriesDetailsActivity", " Center/Enter pressed on: ${v.javaClass.simpleName}")
                            v.performClick()
                            true
                        }
                        // Up moves focus to the back button from either view, including from the
                        // back button itself.
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            android.util.Log.d("SeriesDetailsActivity", " Up pressed on: ${v.javaClass.simpleName}")
                            // Move focus up to the back button
                            backButton.requestFocus()
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Down only moves from the back button to the season list; from the
                            // list it falls through so the list can handle it.
                            when (v.id) {
                                R.id.back_button -> {
                                    seasonsRecycler.requestFocus()
                                    true
                                }
                                else -> false
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Left from the seasons recycler goes back to the back button
                            when (v.id) {
                                // Left from the season list jumps to the back button; other views
                                // keep the default left handling.
                                R.id.seasons_recycler -> {
                                    backButton.requestFocus()
                                    true
                                }
                                else -> false
                            }
                        }
                        else -> false
                    }
                } else {
                    // Key-up and repeat actions are not consumed, so only the press itself
                    // triggers the moves above.
                    false
                }
            }
        }
        
        // Add focus change listeners for visual feedback
        focusableViews.forEach { view ->
            view.setOnFocusChangeListener { v, hasFocus ->
                android.util.Log.d("SeriesDetailsActivity", "🎯 Focus ${if (hasFocus) "gained" else "lost"} on: ${v.javaClass.simpleName}")
                // isSelected lets selector drawables show the focused state; invalidate makes the
                // view redraw.
                v.isSelected = hasFocus
                v.invalidate()
                
                // Dim views that lose focus
                if (hasFocus) {
                    v.alpha = 1.0f
                } else {
                    // Unfocused views are drawn at 80% opacity and return to full opacity when
                    // they regain focus.
                    v.alpha = 0.8f
                }
            }
        }
        
        // Set initial focus
        seasonsRecycler.post {
            // Posted so the focus request runs from the message queue after onCreate returns, not
            // while the screen is still being built.
            seasonsRecycler.requestFocus()
        }
    }
    
    private fun loadSeriesMetadata() {
        // The launching screen supplies these extras; missing ones become an empty id and url,
        // which are still used as they are.
        seriesId = intent.getStringExtra("series_id") ?: ""
        seriesName = intent.getStringExtra("series_name") ?: "Unknown Series"
        seriesUrl = intent.getStringExtra("series_url") ?: ""
        
        seriesTitle.text = seriesName
        
        // Use description from intent if available
        descriptionText.text = intent.getStringExtra("series_description") 
            ?: "No description available"
        
        // Prefers the cover and falls back to the logo only when the cover extra is absent; a
        // cover extra that is an empty string skips the logo and shows the placeholder.
        val seriesCover = intent.getStringExtra("series_cover") ?: intent.getStringExtra("series_logo")
        if (!seriesCover.isNullOrEmpty()) {
            // Glide shows the placeholder while loading and the same drawable on failure, gives up
            // after 10000 ms, and caches both the original and the resized image on disk.
            Glide.with(this)
                .load(seriesCover)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .timeout(10000)
                .into(seriesPoster)
        } else {
            seriesPoster.setImageResource(R.drawable.ic_movie_placeholder)
        }
        
        // Load real metadata from intent, only show fields with valid data
        val releaseYear = intent.getStringExtra("series_year")
        // Each of these is optional; updateMetadataField hides the field when the value is
        // missing, empty or the text "null".
        val genre = intent.getStringExtra("series_genre")
        val director = intent.getStringExtra("series_director")
        val cast = intent.getStringExtra("series_cast")
        val rating = intent.getStringExtra("series_rating")
        
        // Only show metadata fields that have valid data
        updateMetadataField(releaseDateText, releaseYear)
        updateMetadataField(genreText, genre)
        updateMetadataField(directorText, director)
        updateMetadataField(castText, cast)
        
        // Use the intent rating (out of 10), or a rating derived from the series name (out of 5)
        val finalRating = rating?.toFloatOrNull() ?: (generateUniqueRating() * 2)
        setupRatingStars(finalRating)
    }
    
    /**
     * Shows or hides a metadata line together with its direct parent view, so any label laid out
     * in that parent appears or disappears with the value.
     */
    private fun updateMetadataField(textView: TextView, value: String?) {
        // The literal string "null" counts as missing, as well as null and empty.
        if (!value.isNullOrEmpty() && value != "null") {
            textView.text = value
            textView.visibility = View.VISIBLE
            // Show the parent label too
            (textView.parent as? View)?.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
            // Hide the parent label too
            (textView.parent as? View)?.visibility = View.GONE
        }
    }
    
    /**
     * Gives a repeatable pseudo-rating from the series name. hash % 100 lies in -99..99, abs makes
     * 0..99, and dividing by 100 gives 0.00..0.99; for example a remainder of -37 gives 0.37 and a
     * rating of 3.74, so results fall between 3.0 and 4.98.
     */
    private fun generateUniqueRating(): Float {
        // Generate unique rating based on series name hash for consistency
        val hash = seriesName.hashCode()
        val uniqueValue = Math.abs(hash % 100) / 100f
        return 3.0f + (uniqueValue * 2.0f) // Generate between 3.0-5.0
    }
    
    /**
     * Draws five stars for a rating out of 10 by halving it. For example 7.0 gives 3.5: three
     * filled, one half and one empty. 10 or more fills all five; zero or a negative value leaves
     * all empty.
     */
    private fun setupRatingStars(rating: Float) {
        // Clears earlier stars so calling this again does not add a second row.
        ratingStars.removeAllViews()
        val fullStars = (rating / 2).toInt()
        // A half star is shown only when the halved rating has a fractional part of at least 0.5;
        // 6.8 gives 3.4, so three filled and two empty.
        val hasHalfStar = (rating / 2) - fullStars >= 0.5
        
        for (i in 0 until 5) {
            val starView = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.star_size),
                    resources.getDimensionPixelSize(R.dimen.star_size)
                ).apply {
                    marginEnd = resources.getDimensionPixelSize(R.dimen.star_margin)
                }
            }
            
            when {
                i < fullStars -> starView.setImageResource(R.drawable.ic_star_filled)
                // The half star can only sit right after the last filled star, and never when
                // fullStars is 5 or more, because i stops at 4.
                i == fullStars && hasHalfStar -> starView.setImageResource(R.drawable.ic_star_half)
                else -> starView.setImageResource(R.drawable.ic_star_empty)
            }
            
            ratingStars.addView(starView)
        }
    }
    
    private fun loadEpisodes() {
        // Shown here on the main thread; each of the three paths below hides it again on the main
        // thread.
        loadingIndicator.visibility = View.VISIBLE
        
        // The work runs on the IO dispatcher in the activity's lifecycle scope, so it is cancelled
        // when the activity is destroyed; all view changes are moved back with
        // withContext(Dispatchers.Main).
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val preferencesManager = PreferencesManager(this@SeriesDetailsActivity)
                val (serverUrl, username, password) = preferencesManager.getSavedCredentials()
                
                // If any of the three saved credentials is missing, no request is made and the
                // built-in demo list is used.
                if (serverUrl == null || username == null || password == null) {
                    // Create demo episodes to show functionality
                    episodes = createDemoEpisodes()
                    withContext(Dispatchers.Main) {
                        loadingIndicator.visibility = View.GONE
                        val extractedSeasons = extractSeasonsFromEpisodes(episodes)
                        android.util.Log.d("SeriesDetailsActivity", "🎯 About to setup RecyclerView with ${extractedSeasons.size} seasons (demo)")
                        seasons = extractedSeasons
                        // Seasons are stored before the adapter is built, so the field and the
                        // list on screen always match.
                        setupSeasonsRecycler(seasons)
                        
                        // Debug RecyclerView state
                        android.util.Log.d("SeriesDetailsActivity", "🔍 RecyclerView adapter item count: ${seasonsRecycler.adapter?.itemCount ?: 0}")
                        android.util.Log.d("SeriesDetailsActivity", "🔍 RecyclerView child count: ${seasonsRecycler.childCount}")
                        
                        // Show that we're using demo content
                        android.util.Log.w("SeriesDetailsActivity", "Using demo episodes - check your connection")
                    }
                    // Ends the coroutine so the network path below does not also run.
                    return@launch
                }
                
                val parser = PlaylistParser()
                // Blocking network and parse work, allowed here because the coroutine runs on the
                // IO dispatcher; any exception it throws goes to the catch below.
                val fetchedEpisodes = parser.parseXtreamSeriesEpisodes(
                    serverUrl, username, password, seriesId
                )
                
                episodes = fetchedEpisodes
                // An exception thrown inside this main-thread block is also caught below, because
                // it sits inside the same try.
                withContext(Dispatchers.Main) {
                    loadingIndicator.visibility = View.GONE
                    val extractedSeasons = extractSeasonsFromEpisodes(episodes)
                    android.util.Log.d("SeriesDetailsActivity", "🎯 About to setup RecyclerView with ${extractedSeasons.size} seasons")
                    seasons = extractedSeasons
                    setupSeasonsRecycler(seasons)
                    
                    // Debug RecyclerView state
                    android.util.Log.d("SeriesDetailsActivity", "🔍 RecyclerView adapter item count: ${seasonsRecycler.adapter?.itemCount ?: 0}")
                    android.util.Log.d("SeriesDetailsActivity", "🔍 RecyclerView child count: ${seasonsRecycler.childCount}")
                }
                
            } catch (e: Exception) {
                android.util.Log.e("SeriesDetailsActivity", "Error loading episodes: ${e.message}")
                
                // No episodes are invented for a failed fetch
                episodes = emptyList()
                withContext(Dispatchers.Main) {
                    loadingIndicator.visibility = View.GONE
                    val extractedSeasons = extractSeasonsFromEpisodes(episodes)
                    android.util.Log.d("SeriesDetailsActivity", "🎯 About to setup RecyclerView with ${extractedSeasons.size} seasons (error fallback)")
                    seasons = extractedSeasons
                    setupSeasonsRecycler(seasons)
                    
                    // Debug RecyclerView state
                    android.util.Log.d("SeriesDetailsActivity", "🔍 RecyclerView adapter item count: ${seasonsRecycler.adapter?.itemCount ?: 0}")
                    android.util.Log.d("SeriesDetailsActivity", "🔍 RecyclerView child count: ${seasonsRecycler.childCount}")
                    
                    // Show error information
                    android.util.Log.e("SeriesDetailsActivity", "Failed to load episodes: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Counts episodes per season number. For each episode it first looks for "Season <digits>" in
     * the category, and only if that text is absent tries "S<digits>" in the name. The demo list
     * gives Season 1 with 3, Season 2 with 3 and Season 3 with 2 episodes.
     */
    internal fun extractSeasonsFromEpisodes(episodes: List<Channel>): List<Season> {
        val seasonMap = mutableMapOf<Int, Int>()
        
        android.util.Log.d("SeriesDetailsActivity", "🔍 Extracting seasons from ${episodes.size} episodes")
        
        episodes.forEach { episode ->
            android.util.Log.d("SeriesDetailsActivity", "📺 Episode: '${episode.name}' | Category: '${episode.category}'")
            
            // Parse season info from category field like "Vikings - Season 1"
            val seasonMatch = Regex("Season (\\d+)").find(episode.category)
            if (seasonMatch != null) {
                // Digits too long for an Int give null here; the episode is then not counted and
                // the name fallback is not tried.
                val seasonNumber = seasonMatch.groupValues[1].toIntOrNull()
                if (seasonNumber != null) {
                    seasonMap[seasonNumber] = (seasonMap[seasonNumber] ?: 0) + 1
                    android.util.Log.d("SeriesDetailsActivity", "✅ Found season $seasonNumber from category")
                }
            } else {
                // Fallback: try to parse from episode name (S01E01 format)
                val fallbackMatch = Regex("S(\\d+)").find(episode.name)
                if (fallbackMatch != null) {
                    val seasonNumber = fallbackMatch.groupValues[1].toIntOrNull()
                    if (seasonNumber != null) {
                        seasonMap[seasonNumber] = (seasonMap[seasonNumber] ?: 0) + 1
                        android.util.Log.d("SeriesDetailsActivity", "✅ Found season $seasonNumber from name")
                    }
                } else {
                    android.util.Log.w("SeriesDetailsActivity", "⚠️ No season info found for episode: ${episode.name}")
                }
            }
        }
        
        // If no seasons detected, create a default season for all episodes
        if (seasonMap.isEmpty() && episodes.isNotEmpty()) {
            // Only when no episode matched at all are all episodes put under Season 1; when some
            // match, the unmatched ones are left out of every count.
            seasonMap[1] = episodes.size
            android.util.Log.d("SeriesDetailsActivity", "🔄 No seasons detected, creating default Season 1 with ${episodes.size} episodes")
        }
        
        // Map order follows first appearance, so sorting makes seasons show in ascending number
        // whatever order the episodes arrived in.
        val seasons = seasonMap.map { (seasonNumber, episodeCount) ->
            Season(seasonNumber, episodeCount)
        }.sortedBy { it.number }
        
        android.util.Log.d("SeriesDetailsActivity", "🎬 Final seasons detected: ${seasons.map { "Season ${it.number} (${it.episodeCount} episodes)" }}")
        
        return seasons
    }
    
    /**
     * Eight fixed episodes across three seasons, all pointing at seriesUrl; names use SxxEyy and
     * categories use "Season N", so both parsing rules would find the season.
     */
    private fun createDemoEpisodes(): List<Channel> {
        return listOf(
            // Season 1 Episodes
            Channel(
                id = "ep1",
                name = "S01E01 - Pilot",
                url = seriesUrl,
                logo = null,
                category = "Season 1",
                lastWatched = 0L,
                isLive = false,
                duration = "00:42:15"
            ),
            Channel(
                id = "ep2",
                name = "S01E02 - The Beginning",
                url = seriesUrl,
                logo = null,
                category = "Season 1",
                lastWatched = 0L,
                isLive = false,
                duration = "00:38:42"
            ),
            Channel(
                id = "ep3",
                name = "S01E03 - First Steps",
                url = seriesUrl,
                logo = null,
                category = "Season 1",
                lastWatched = 0L,
                isLive = false,
                duration = "00:45:18"
            ),
            // Season 2 Episodes
            Channel(
                id = "ep4",
                name = "S02E01 - New Beginnings",
                url = seriesUrl,
                logo = null,
                category = "Season 2",
                lastWatched = 0L,
                isLive = false,
                duration = "00:41:33"
            ),
            Channel(
                id = "ep5",
                name = "S02E02 - The Journey Continues",
                url = seriesUrl,
                logo = null,
                category = "Season 2",
                lastWatched = 0L,
                isLive = false,
                duration = "00:44:08"
            ),
            Channel(
                id = "ep6",
                name = "S02E03 - Challenges Ahead",
                url = seriesUrl,
                logo = null,
                category = "Season 2",
                lastWatched = 0L,
                isLive = false,
                duration = "00:43:22"
            ),
            // Season 3 Episodes
            Channel(
                id = "ep7",
                name = "S03E01 - Third Season Premiere",
                url = seriesUrl,
                logo = null,
                category = "Season 3",
                lastWatched = 0L,
                isLive = false,
                duration = "00:46:15"
            ),
            Channel(
                id = "ep8",
                name = "S03E02 - Plot Thickens",
                url = seriesUrl,
                logo = null,
                category = "Season 3",
                lastWatched = 0L,
                isLive = false,
                duration = "00:42:30"
            )
        )
    }
    
    /**
     * Installs a new horizontal layout manager and a new adapter each time it is called, so a
     * later call fully replaces the list shown before.
     */
    internal fun setupSeasonsRecycler(seasonsList: List<Season>) {
        android.util.Log.d("SeriesDetailsActivity", "🎯 Setting up seasons recycler with ${seasonsList.size} seasons")
        seasonsList.forEach { season ->
            android.util.Log.d("SeriesDetailsActivity", "📋 Season ${season.number}: ${season.episodeCount} episodes")
        }
        
        // Guards against being called before initViews has bound the list; it logs and returns
        // without touching any view.
        if (!::seasonsRecycler.isInitialized) {
            android.util.Log.e("SeriesDetailsActivity", "❌ seasonsRecycler is not initialized!")
            return
        }
        
        seasonsRecycler.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.HORIZONTAL, false
        )
        android.util.Log.d("SeriesDetailsActivity", "🔧 Horizontal layout manager set")
        
        // The click callback receives the tapped season and opens its episode screen.
        val adapter = SeriesSeasonAdapter(seasonsList) { season ->
            android.util.Log.d("SeriesDetailsActivity", "🎬 Season clicked: ${season.number}")
            // Open season episodes activity
            openSeasonEpisodes(season)
        }
        seasonsRecycler.adapter = adapter
        android.util.Log.d("SeriesDetailsActivity", "🔧 Adapter set with ${adapter.itemCount} items")
        
        // Force a complete refresh
        adapter.notifyDataSetChanged()
        // Made visible here in case the layout starts it hidden.
        seasonsRecycler.visibility = View.VISIBLE
        
        // Log the recycler state once it has been laid out
        seasonsRecycler.post {
            android.util.Log.d("SeriesDetailsActivity", "🔍 Post-layout check - Adapter item count: ${seasonsRecycler.adapter?.itemCount}")
            android.util.Log.d("SeriesDetailsActivity", "🔍 Post-layout check - Child count: ${seasonsRecycler.childCount}")
            android.util.Log.d("SeriesDetailsActivity", "🔍 Post-layout check - RecyclerView visibility: ${seasonsRecycler.visibility}")
            android.util.Log.d("SeriesDetailsActivity", "🔍 Post-layout check - RecyclerView width: ${seasonsRecycler.width}, height: ${seasonsRecycler.height}")
        }
        
        android.util.Log.d("SeriesDetailsActivity", "✅ Seasons recycler setup complete")
    }
    
    /**
     * Passes only the series identity and the season number as an Int; the next screen gets no
     * episode data from here.
     */
    private fun openSeasonEpisodes(season: Season) {
        val intent = Intent(this, SeasonEpisodesActivity::class.java).apply {
            putExtra("series_id", seriesId)
            putExtra("series_name", seriesName)
            putExtra("series_url", seriesUrl)
            putExtra("season_number", season.number)
        }
        startActivity(intent)
    }
    
    /**
     * Starts the player with the episode's url, a title joining the series and episode names, and
     * the auto_play flag set to true.
     */
    private fun playEpisode(episode: Channel) {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("stream_url", episode.url)
            putExtra("channel_name", "$seriesName - ${episode.name}")
            putExtra("auto_play", true)
        }
        startActivity(intent)
    }
}
