/*
 * Shows a screen of series for one category, laid out as three horizontal rows, plus a search mode
 * that swaps those rows for a results row. onCreate binds views, wires listeners and then calls
 * loadSeries. loadSeries reads ContentCache.series on the IO dispatcher, narrows it by the
 * "category" extra into allSeries and builds the rows on the main thread. If the cache is empty,
 * loadSeriesFromAPI fetches the list through PlaylistParser with saved credentials and refills the
 * cache. Search filters allSeries as the text changes, and a tapped series first has its info
 * fetched, then opens SeriesDetailsActivity.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.MovieInfo
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesListActivity : AppCompatActivity() {
    
    private lateinit var backButton: ImageView
    private lateinit var searchButton: ImageView
    private lateinit var searchContainer: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var clearSearchButton: ImageView
    
    private lateinit var topAddedRecycler: RecyclerView
    private lateinit var topRatedRecycler: RecyclerView
    private lateinit var allSeriesRecycler: RecyclerView
    private lateinit var searchResultsRecycler: RecyclerView
    
    private lateinit var topAddedViewAll: TextView
    private lateinit var topRatedViewAll: TextView
    
    private lateinit var searchResultsSection: LinearLayout
    private lateinit var normalSections: LinearLayout
    
    /**
     * The series list after category filtering; every row, each View All action and search read
     * from it, and it stays empty until a load finishes.
     */
    private var allSeries: List<Channel> = emptyList()
    /**
     * Kept in a field because the row is picked at random; View All must open the same ten series
     * the row shows, not a fresh shuffle.
     */
    private var topAddedSeries: List<Channel> = emptyList()
    /**
     * Starts false, so the normal rows are visible until the search button is pressed.
     */
    private var isSearchMode = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_list)
        
        initViews()
        setupClickListeners()
        setupSearchFunctionality()
        // Must run after initViews, because the load ends in setupSeriesSections, which writes to
        // the bound recyclers.
        loadSeries()
    }
    /**
     * A null result means no category was passed, which loadSeries treats like "ALL" and leaves
     * the list unfiltered.
     */
    private fun getSelectedCategory(): String? {
        return intent.getStringExtra("category")
    }
    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        searchButton = findViewById(R.id.search_button)
        searchContainer = findViewById(R.id.search_container)
        searchInput = findViewById(R.id.search_input)
        clearSearchButton = findViewById(R.id.clear_search_button)
        
        topAddedRecycler = findViewById(R.id.top_added_recycler)
        topRatedRecycler = findViewById(R.id.top_rated_recycler)
        allSeriesRecycler = findViewById(R.id.all_series_recycler)
        searchResultsRecycler = findViewById(R.id.search_results_recycler)
        
        topAddedViewAll = findViewById(R.id.top_added_view_all)
        topRatedViewAll = findViewById(R.id.top_rated_view_all)
        
        searchResultsSection = findViewById(R.id.search_results_section)
        normalSections = findViewById(R.id.normal_sections)
    }
    
    private fun setupClickListeners() {
        backButton.setOnClickListener { finish() }
        
        topAddedViewAll.setOnClickListener {
            openSeriesGrid("Top Added", topAddedSeries)
        }
        
        topRatedViewAll.setOnClickListener {
            // Recomputed on click rather than stored, which gives the same list as the row because
            // the ranking is deterministic for a given allSeries.
            openSeriesGrid("Top Rated", getTopRatedSeries())
        }
    }
    
    private fun setupSearchFunctionality() {
        // Search button click
        searchButton.setOnClickListener {
            toggleSearchMode()
        }
        
        // Clear search button
        clearSearchButton.setOnClickListener {
            // Clearing the text fires afterTextChanged, which calls filterSeries with an empty
            // string and so empties the results before search mode is closed.
            searchInput.setText("")
            toggleSearchMode(false)
        }
        
        // Search input text change
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, so results update per keystroke; the editor action below
                // repeats the same filter for the search key.
                filterSeries(s.toString())
            }
        })
        
        // Search on enter key
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                filterSeries(searchInput.text.toString())
                // Returning true marks the search action as handled; other actions return false
                // and keep their default behaviour.
                true
            } else {
                false
            }
        }
    }
    
    private fun toggleSearchMode(show: Boolean? = null) {
        // A null argument flips the current mode, as the search button does; true or false forces
        // that mode, as the clear button does with false.
        isSearchMode = show ?: !isSearchMode
        
        if (isSearchMode) {
            searchContainer.visibility = View.VISIBLE
            normalSections.visibility = View.GONE
            searchResultsSection.visibility = View.VISIBLE
            searchInput.requestFocus()
            
            // Show keyboard
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
        } else {
            searchContainer.visibility = View.GONE
            normalSections.visibility = View.VISIBLE
            searchResultsSection.visibility = View.GONE
            // Leaving search mode always clears the query, which through the text watcher also
            // resets the results row to an empty adapter.
            searchInput.setText("")
            
            // Hide keyboard
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
        }
    }
    
    private fun filterSeries(query: String) {
        // An empty query lists nothing rather than the whole catalogue, so the results row is
        // blank until the user types.
        if (query.isEmpty()) {
            // Show empty results when no search query
            val emptyAdapter = SeriesGridAdapter(emptyList()) { series ->
                openSeriesDetails(series)
            }
            searchResultsRecycler.adapter = emptyAdapter
            return
        }
        
        // Matches either the name or the category as a case-insensitive substring; for example,
        // "dark" matches a series named "The Dark Hour" and also any series whose category
        // contains "Dark". A null category never matches.
        val filteredSeries = allSeries.filter { series ->
            series.name.contains(query, ignoreCase = true) ||
            series.category?.contains(query, ignoreCase = true) == true
        }
        
        val searchAdapter = SeriesGridAdapter(filteredSeries) { series ->
            openSeriesDetails(series)
        }
        searchResultsRecycler.adapter = searchAdapter
    }
    
    private fun loadSeries() {
        // Reading and filtering run on the IO dispatcher; only setupSeriesSections is switched
        // back to the main thread, because it touches views.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val cachedSeriesFull = ContentCache.series

                val selectedCategory = getSelectedCategory()

                if (cachedSeriesFull.isNotEmpty()) {
                    Log.d("SeriesListActivity", "Selected category: $selectedCategory")
                    Log.d("SeriesListActivity", "Total cached series: ${cachedSeriesFull.size}")

                    // ✅ DEBUG: Afișează toate categoriile unice din seriale
                    val allUniqueCategories = cachedSeriesFull.mapNotNull { it.category }.distinct().sorted()
                    Log.d("SeriesListActivity", "All unique series categories found: $allUniqueCategories")

                    // ✅ DEBUG: Primele 10 seriale cu categoria lor
                    cachedSeriesFull.take(10).forEach { series ->
                        Log.d("SeriesListActivity", "Series: ${series.name}, Category: '${series.category}'")
                    }

                    // ✅ Filtrare doar dacă avem o categorie specifică selectată
                    val filteredSeries = if (selectedCategory != null && selectedCategory != "ALL") {
                        // Compares trimmed values with case-insensitive equality, so " Drama "
                        // matches "drama", while a series with a null category is compared as an
                        // empty string and never matches a real category.
                        val matchedSeries = cachedSeriesFull.filter {
                            val seriesCat = it.category?.trim() ?: ""
                            val targetCat = selectedCategory.trim()
                            val matches = seriesCat.equals(targetCat, ignoreCase = true)
                            if (matches) {
                                Log.d("SeriesListActivity", "MATCH: Series '${it.name}' category '$seriesCat' matches target '$targetCat'")
                            }
                            matches
                        }

                        Log.d("SeriesListActivity", "Filtered series count: ${matchedSeries.size} for category: '$selectedCategory'")

                        // ✅ Dacă nu găsesc seriale, afișează categoriile asemănătoare
                        if (matchedSeries.isEmpty()) {
                            // Only builds a list of categories for the warning log; the result
                            // shown is still the empty matchedSeries.
                            val partialMatches = allUniqueCategories.filter {
                                it.contains("NORDIC", ignoreCase = true) || it.contains("SC", ignoreCase = true) || selectedCategory.contains(it, ignoreCase = true)
                            }
                            Log.w("SeriesListActivity", "No exact matches for '$selectedCategory'. Similar categories found: $partialMatches")
                        }
                        matchedSeries
                    } else {
                        Log.d("SeriesListActivity", "Showing all series (ALL category selected)")
                        cachedSeriesFull
                    }

                    // The assignment happens on the IO dispatcher before the switch to the main
                    // thread, so setupSeriesSections reads the new list.
                    allSeries = filteredSeries
                    withContext(Dispatchers.Main) {
                        setupSeriesSections()
                    }
                } else {
                    // Called within the same IO coroutine, so the network fetch also stays off the
                    // main thread.
                    loadSeriesFromAPI()
                }
            } catch (e: Exception) {
                Log.e("SeriesListActivity", "Error loading series: ${e.message}")
                withContext(Dispatchers.Main) {
                    // On failure the rows are still built, from whatever allSeries held before,
                    // which is an empty list on first load.
                    setupSeriesSections()
                }
            }
        }
    }
    private suspend fun loadSeriesFromAPI() {
        try {
            val preferencesManager = PreferencesManager(this)
            val (baseUrl, username, password) = preferencesManager.getSavedCredentials()

            // With any credential missing it returns without calling setupSeriesSections, so the
            // rows keep no adapter.
            if (baseUrl == null || username == null || password == null) return

            val playlistParser = PlaylistParser()
            val playlist = Playlist(
                name = "Current",
                url = baseUrl,
                type = PlaylistType.XTREAM,
                username = username,
                password = password
            )

            val series = playlistParser.parseXtreamSeries(playlist)
            val selectedCategory = getSelectedCategory()
            // Applies the same rule as the cached path: null or "ALL" keeps everything; otherwise
            // trimmed, case-insensitive equality on the category.
            allSeries = if (selectedCategory == null || selectedCategory == "ALL") series
                else series.filter { (it.category?.trim() ?: "").equals(selectedCategory.trim(), ignoreCase = true) }

            // Update cache with full API series list
            ContentCache.series = series.toMutableList()

            withContext(Dispatchers.Main) {
                setupSeriesSections()
            }
        } catch (e: Exception) {
            Log.e("SeriesListActivity", "Error loading series from API: ${e.message}")
            withContext(Dispatchers.Main) {
                setupSeriesSections()
            }
        }
    }
    
    /**
     * Rebuilds all three rows from allSeries and must run on the main thread; each call also draws
     * a new random Top Added selection.
     */
    private fun setupSeriesSections() {
        // Top Added (random selection, kept for its view-all)
        topAddedSeries = getTopAddedSeries()
        topAddedRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        topAddedRecycler.adapter = SeriesGridAdapter(topAddedSeries) { series ->
            openSeriesDetails(series)
        }
        
        // Top Rated (based on series name length)
        val topRatedSeries = getTopRatedSeries()
        topRatedRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        topRatedRecycler.adapter = SeriesGridAdapter(topRatedSeries) { series ->
            openSeriesDetails(series)
        }
        
        // All Series (horizontal scroll)
        val allSeriesSorted = allSeries.sortedBy { it.name }
        allSeriesRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        allSeriesRecycler.adapter = SeriesGridAdapter(allSeriesSorted) { series ->
            openSeriesDetails(series)
        }
        
        // Set up search results recycler layout
        searchResultsRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    }
    
    /**
     * With fewer than ten series the whole shuffled list is returned; with none, the row is empty.
     */
    private fun getTopAddedSeries(): List<Channel> {
        // Random selection as "top added"
        return allSeries.shuffled().take(10)
    }
    
    /**
     * Names of ten characters or fewer are dropped, the rest ordered longest first, and at most
     * ten kept; for names of lengths 15, 12 and 8, the row shows the 15 and then the 12.
     */
    private fun getTopRatedSeries(): List<Channel> {
        // Series with longer names are used as "top rated"
        return allSeries
            .filter { it.name.length > 10 }
            .sortedByDescending { it.name.length }
            .take(10)
    }
    
    /**
     * The list goes through ContentCache.tempSeries rather than the intent, and only the title
     * travels as an extra, so SeriesGridActivity has to read that cache field.
     */
    private fun openSeriesGrid(title: String, seriesList: List<Channel>) {
        // Store series list in cache for grid activity
        ContentCache.tempSeries = seriesList

        val intent = Intent(this, SeriesGridActivity::class.java)
        intent.putExtra("section_title", title)
        startActivity(intent)
    }
    
    /**
     * Runs on lifecycleScope's main dispatcher; getSeriesInfo moves the network call to IO, and
     * startActivity runs back on the main thread.
     */
    private fun openSeriesDetails(series: Channel) {
        // Get detailed series info first
        lifecycleScope.launch {
            try {
                val seriesInfo = getSeriesInfo(series)
                
                val intent = Intent(this@SeriesListActivity, SeriesDetailsActivity::class.java)
                intent.putExtra("series_id", series.id)
                intent.putExtra("series_name", series.name)
                intent.putExtra("series_url", series.url)
                intent.putExtra("series_logo", series.logo)
                intent.putExtra("series_category", series.category)
                
                // Add series info if available
                if (seriesInfo != null) {
                    // Each detail extra prefers the info block and falls back to movie_data when
                    // the info block or its field is null, so an extra can still end up null.
                    intent.putExtra("series_description", seriesInfo.info?.plot ?: seriesInfo.movie_data?.plot)
                    intent.putExtra("series_year", seriesInfo.info?.releasedate ?: seriesInfo.movie_data?.releaseDate)
                    intent.putExtra("series_rating", seriesInfo.info?.rating ?: seriesInfo.movie_data?.rating)
                    intent.putExtra("series_genre", seriesInfo.info?.genre ?: seriesInfo.movie_data?.genre)
                    intent.putExtra("series_cast", seriesInfo.info?.cast ?: seriesInfo.movie_data?.cast)
                    intent.putExtra("series_director", seriesInfo.info?.director ?: seriesInfo.movie_data?.director)
                    intent.putExtra("series_cover", seriesInfo.info?.movie_image ?: seriesInfo.movie_data?.movie_image)
                }
                
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("SeriesListActivity", "Error getting series info: ${e.message}")
                // Fallback to basic series info
                val intent = Intent(this@SeriesListActivity, SeriesDetailsActivity::class.java)
                intent.putExtra("series_id", series.id)
                intent.putExtra("series_name", series.name)
                intent.putExtra("series_url", series.url)
                intent.putExtra("series_logo", series.logo)
                intent.putExtra("series_category", series.category)
                startActivity(intent)
            }
        }
    }
    
    /**
     * Returns null instead of throwing, both when a credential is missing and when the request
     * fails, so callers only need a null check.
     */
    private suspend fun getSeriesInfo(series: Channel): MovieInfo? = withContext(Dispatchers.IO) {
        try {
            val preferencesManager = PreferencesManager(this@SeriesListActivity)
            val (baseUrl, username, password) = preferencesManager.getSavedCredentials()
            
            if (baseUrl != null && username != null && password != null) {
                val playlistParser = PlaylistParser()
                playlistParser.getSeriesInfo(baseUrl, username, password, series.id)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("SeriesListActivity", "Failed to get series info: ${e.message}")
            null
        }
    }
}
