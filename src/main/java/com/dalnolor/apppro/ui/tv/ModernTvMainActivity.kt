/*
 * Builds the TV home screen from channels already held in ContentCache and lets the user browse
 * them in a four-column grid. onCreate binds the views, sets up the grid and header buttons, then
 * loads content; when the cache has content it creates one tab per available category and runs the
 * filter pipeline. Every change to currentCategory, searchQuery or selectedCountry goes through
 * applyFilters, which narrows by category, then search, then country, and refreshes the grid and
 * the summary text. The country list is computed once on a background dispatcher and kept in
 * cachedCountries. Tapping an item opens the episodes screen for series URLs and the player for
 * everything else.
 */
package com.dalnolor.apppro.ui.tv

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ExoPlayer
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.ui.BasicMainActivity
import com.dalnolor.apppro.ui.LoadingActivity
import com.dalnolor.apppro.ui.SettingsActivity
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Pantalla principal moderna para Android TV
 */
class ModernTvMainActivity : FragmentActivity() {

    // UI Components
    private lateinit var contentRecycler: RecyclerView
    private lateinit var categoryTabs: LinearLayout
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var emptyState: View
    private lateinit var contentInfo: TextView
    private lateinit var connectionStatus: TextView
    private lateinit var connectionIndicator: View

    // Header buttons
    private lateinit var searchButton: ImageButton
    private lateinit var countryFilterButton: ImageButton
    private lateinit var settingsButton: ImageButton

    // Data
    private lateinit var contentAdapter: TvContentAdapter
    /**
     * Every channel from the cache (live, then movies, then series); the source for all filtering,
     * counts and country extraction.
     */
    private var allChannels: List<Channel> = emptyList()
    /**
     * Result of the last applyFilters run; updateContentInfo reads its size.
     */
    private var filteredChannels: List<Channel> = emptyList()
    private var searchQuery: String = ""
    private var currentCategory: String = "All"
    /**
     * The string "All Countries" means no country filter. The same value is seeded into the
     * country list, so picking it from the dialog clears the filter.
     */
    private var selectedCountry: String = "All Countries"

    // Session cache for countries to avoid rebuilding list each time
    private var cachedCountries: List<String>? = null

    /**
     * The same four names are hard-coded in setupCategories, applyFilters and updateContentInfo. A
     * rename must be made in all of them.
     */
    private val categories = listOf("All", "Live Channels", "VOD Movies", "Series")

    // Categories shown as tabs, in tab order
    private var categoriesList: MutableList<String> = mutableListOf()
    
    // Preview player and dialog, released in stopPreview
    private var previewPlayer: ExoPlayer? = null
    private var previewDialog: Dialog? = null

    /**
     * The order matters. Views must be bound before the grid and buttons use these lateinit
     * fields, and the adapter must exist before loadContent pushes channels into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_main_new)

        initializeViews()
        setupRecyclerView()
        setupButtons()
        loadContent()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopPreview()
    }

    private fun initializeViews() {
        contentRecycler = findViewById(R.id.content_recycler)
        categoryTabs = findViewById(R.id.category_tabs)
        loadingIndicator = findViewById(R.id.loading_indicator)
        emptyState = findViewById(R.id.empty_state)
        contentInfo = findViewById(R.id.tv_content_info)
        connectionStatus = findViewById(R.id.connection_status)
        connectionIndicator = findViewById(R.id.connection_indicator)

        // Header buttons
        searchButton = findViewById(R.id.btn_search)
        countryFilterButton = findViewById(R.id.btn_country_filter)
        settingsButton = findViewById(R.id.btn_settings)
    }

    private fun setupRecyclerView() {
        // The adapter starts empty. displayContent fills it through updateChannels after each
        // filter pass.
        contentAdapter = TvContentAdapter(
            channels = emptyList(),
            onItemClick = { channel -> playChannel(channel) }
        )

        // Use 4 columns
        val layoutManager = GridLayoutManager(this, 4).apply {
            isItemPrefetchEnabled = true
            initialPrefetchItemCount = 8
        }

        contentRecycler.apply {
            this.layoutManager = layoutManager
            adapter = contentAdapter
            setHasFixedSize(true)
            setItemViewCacheSize(20)
            isDrawingCacheEnabled = true
            isFocusable = true
            requestFocus()
        }
    }

    private fun setupButtons() {
        searchButton.setOnClickListener { showTextSearchDialog() }
        countryFilterButton.setOnClickListener { showCountrySelectDialog() }
        settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Make buttons focusable for D-pad
        searchButton.isFocusable = true
        countryFilterButton.isFocusable = true
        settingsButton.isFocusable = true
    }

    /**
     * Only ContentCache is read here; nothing is fetched. An empty cache leaves the empty state
     * shown and the status set to "Disconnected".
     */
    private fun loadContent() {
        showLoading(true)
        updateConnectionStatus(true)

        if (ContentCache.hasContent()) {
            // allChannels must be set before setupCategories and applyFilters, because both read
            // it.
            allChannels = ContentCache.liveChannels + ContentCache.movies + ContentCache.series
            setupCategories()
            applyFilters()
            showLoading(false)
            updateConnectionStatus(true)
            
            // Pre-load countries for instant filter display
            lifecycleScope.launch {
                try {
                    cachedCountries = getAvailableCountriesAsync()
                } catch (e: Exception) {
                    Log.e("ModernTvMainActivity", "Error pre-loading countries", e)
                }
            }
        } else {
            showEmptyState()
            updateConnectionStatus(false)
        }
    }

    /**
     * Tab order is "All", then the content types that exist, then the distinct live-channel
     * categories sorted alphabetically. For example, live channels in "Sports" and "Kids" plus one
     * URL containing "/movie/" give All, Live Channels, VOD Movies, Kids, Sports.
     */
    private fun setupCategories() {
        val allCategories = mutableListOf("All")

        // Check which content types exist (Live, Movies, Series)
        val hasLive = allChannels.any { it.isLive }
        val hasMovies = allChannels.any {
            // A non-live channel counts as a movie when its category contains "movie" (ignoring
            // case) or its URL contains "/movie/". applyFilters and updateContentInfo repeat this
            // test, and the copies must stay identical.
            !it.isLive && (it.category?.contains("movie", true) == true || it.url.contains("/movie/"))
        }
        val hasSeries = allChannels.any {
            !it.isLive && (it.category?.contains("series", true) == true || it.url.contains("/series/"))
        }

        // Add main content type categories
        if (hasLive) allCategories.add("Live Channels")
        if (hasMovies) allCategories.add("VOD Movies")
        if (hasSeries) allCategories.add("Series")

        // Add live channel categories (genres like ESPN, History, Kids, etc.)
        if (hasLive) {
            val liveCategories = allChannels
                .filter { it.isLive }
                .mapNotNull { it.category }
                .distinct()
                .sorted()
            allCategories.addAll(liveCategories)
        }

        // This list keeps the same index order as the tab views. updateCategoryTabs depends on
        // that to pair each tab view with its category name.
        categoriesList = allCategories.toMutableList()

        // Old tabs are cleared so that calling this again does not add duplicates.
        categoryTabs.removeAllViews()
        allCategories.forEach { category ->
            val tab = layoutInflater
                .inflate(R.layout.tv_category_tab, categoryTabs, false) as TextView

            tab.text = category
            tab.isSelected = (category == currentCategory)
            tab.setOnClickListener {
                selectCategory(category)
                // Selection is redrawn after filtering so that only the newly chosen tab stays
                // highlighted.
                updateCategoryTabs()
            }

            // With the D-pad, the focused tab looks selected. When focus leaves, the highlight
            // returns only if this tab is the current category.
            tab.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    tab.isSelected = true
                } else {
                    tab.isSelected = (category == currentCategory)
                }
            }

            categoryTabs.addView(tab)
        }
    }

    private fun selectCategory(category: String) {
        currentCategory = category
        applyFilters()
    }

    /**
     * The filters run in a fixed sequence: category, then name-or-category search, then country.
     * Each step narrows the previous result, and every text match is a case-insensitive substring
     * test.
     */
    private fun applyFilters() {
        var filtered = when (currentCategory) {
            "All" -> allChannels
            "Live Channels" -> allChannels.filter { it.isLive }
            "VOD Movies" -> allChannels.filter {
                !it.isLive && (it.category?.contains("movie", true) == true || it.url.contains("/movie/"))
            }
            "Series" -> allChannels.filter {
                !it.isLive && (it.category?.contains("series", true) == true || it.url.contains("/series/"))
            }
            else -> {
                // For specific live channel genres (ESPN, History, Kids, etc.)
                allChannels.filter { it.category == currentCategory }
            }
        }

        // Apply search filter
        if (searchQuery.isNotEmpty()) {
            filtered = filtered.filter {
                it.name.contains(searchQuery, true) ||
                it.category?.contains(searchQuery, true) == true
            }
        }

        // Apply country filter
        if (selectedCountry != "All Countries") {
            // Country filtering is a case-insensitive substring match on the name or category. For
            // example, "US" matches any name that contains the letters "us" anywhere.
            filtered = filtered.filter {
                it.name.contains(selectedCountry, true) ||
                it.category?.contains(selectedCountry, true) == true
            }
        }

        filteredChannels = filtered
        displayContent(filtered)
        updateContentInfo()
    }

    private fun updateCategoryTabs() {
        for (i in 0 until categoryTabs.childCount) {
            // The bound check skips any tab view that has no matching entry in categoriesList.
            if (i < categoriesList.size) {
                val tab = categoryTabs.getChildAt(i) as TextView
                val category = categoriesList[i]
                tab.isSelected = (category == currentCategory)
            }
        }
    }

    private fun displayContent(channels: List<Channel>) {
        contentAdapter.updateChannels(channels)
        if (channels.isEmpty()) {
            showEmptyState()
        } else {
            contentRecycler.visibility = View.VISIBLE
            emptyState.visibility = View.GONE
        }
    }

    /**
     * The three type counts always come from allChannels, not from the filtered list. Only the
     * "All" view with no active filters shows them, for example "120 Channels • 300 Movies • 40
     * Series".
     */
    private fun updateContentInfo() {
        val liveCount = allChannels.count { it.isLive }
        val movieCount = allChannels.count {
            !it.isLive && (it.category?.contains("movie", true) == true || it.url.contains("/movie/"))
        }
        val seriesCount = allChannels.count {
            !it.isLive && (it.category?.contains("series", true) == true || it.url.contains("/series/"))
        }

        val filteredCount = filteredChannels.size
        // This suffix reflects only the search query. A country filter alone changes the count but
        // adds no "(filtered)" tag.
        val searchText = if (searchQuery.isNotEmpty()) " (filtered)" else ""

        contentInfo.text = when (currentCategory) {
            "Live Channels" -> "$filteredCount Live Channels$searchText"
            "VOD Movies" -> "$filteredCount Movies$searchText"
            "Series" -> "$filteredCount Series$searchText"
            "All" -> {
                if (searchQuery.isNotEmpty() || selectedCountry != "All Countries") {
                    "$filteredCount results$searchText"
                } else {
                    "$liveCount Channels • $movieCount Movies • $seriesCount Series"
                }
            }
            else -> "$filteredCount items in $currentCategory$searchText"
        }
    }

    /**
     * The empty state is hidden every time; showEmptyState is the only place that reveals it.
     */
    private fun showLoading(show: Boolean) {
        loadingIndicator.visibility = if (show) View.VISIBLE else View.GONE
        contentRecycler.visibility = if (show) View.GONE else View.VISIBLE
        emptyState.visibility = View.GONE
    }

    private fun showEmptyState() {
        loadingIndicator.visibility = View.GONE
        contentRecycler.visibility = View.GONE
        emptyState.visibility = View.VISIBLE
    }

    /**
     * The indicator's selected state carries the connected or disconnected look, which is
     * presumably set by a state-list drawable on that view.
     */
    private fun updateConnectionStatus(connected: Boolean) {
        connectionStatus.text = if (connected) "Connected" else "Disconnected"
        connectionIndicator.isSelected = connected
    }

    internal fun playChannel(channel: Channel) {
        // Check if this is a series - if so, show episodes screen
        val isSeries = channel.url.contains("/series/")

        if (isSeries) {
            // Launch series episodes screen
            val intent = Intent(this, ModernSeriesEpisodesActivity::class.java).apply {
                putExtra("series_id", channel.id)
                putExtra("series_name", channel.name)
                putExtra("series_url", channel.url)
            }
            startActivity(intent)
        } else {
            // Launch video player directly
            Log.d("ModernTvMainActivity", "Starting playback for: ${channel.name}")

            val intent = PlayerActivity.createIntent(this, channel.url, channel.name)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)

            // Disable transition animation
            overridePendingTransition(0, 0)
        }
    }

    private fun reloadContent() {
        val preferencesManager = PreferencesManager(this)

        if (preferencesManager.hasValidCredentials()) {
            val (serverUrl, username, password) = preferencesManager.getSavedCredentials()
            val loadingIntent = Intent(this, LoadingActivity::class.java).apply {
                putExtra("server_url", serverUrl)
                putExtra("username", username)
                putExtra("password", password)
            }
            startActivity(loadingIntent)
            finish()
        } else {
            val intent = Intent(this, BasicMainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    // Search with text input dialog
    private fun showTextSearchDialog() {
        // The current query is written into the field so the user can edit it. Search and Clear
        // both re-run applyFilters before closing the dialog.
        val dialogView = layoutInflater.inflate(R.layout.dialog_search_text, null)
        
        val searchInput = dialogView.findViewById<EditText>(R.id.search_input)
        val btnSearch = dialogView.findViewById<Button>(R.id.btn_search)
        val btnClear = dialogView.findViewById<Button>(R.id.btn_clear)
        
        // Pre-fill with existing search query
        searchInput.setText(searchQuery)
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        
        btnSearch.setOnClickListener {
            searchQuery = searchInput.text.toString()
            applyFilters()
            dialog.dismiss()
        }
        
        btnClear.setOnClickListener {
            searchQuery = ""
            searchInput.setText("")
            applyFilters()
            dialog.dismiss()
        }
        
        dialog.show()
    }



    // Country filter with lazy loading
    private fun showCountrySelectDialog() {
        // If cachedCountries is still null, for example because the background preload has not
        // finished, the list is computed here behind a progress dialog and then stored for later
        // calls.
        try {
            // Use cached countries for instant display
            val cached = cachedCountries
            if (cached != null) {
                showCountryDialog(cached)
            } else {
                // Fallback: load countries in background if cache is empty
                val progressDialog = ProgressDialog(this).apply {
                    setMessage("Loading countries...")
                    show()
                }
                
                lifecycleScope.launch {
                    try {
                        val countries = getAvailableCountriesAsync()
                        cachedCountries = countries
                        // The progress dialog is dismissed on both the success and the failure
                        // path, so it never stays on screen.
                        progressDialog.dismiss()
                        showCountryDialog(countries)
                    } catch (e: Exception) {
                        progressDialog.dismiss()
                        Log.e("ModernTvMainActivity", "Error loading countries", e)
                        Log.w("ModernTvMainActivity", "Country filter not available")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ModernTvMainActivity", "Error showing country dialog", e)
            Log.w("ModernTvMainActivity", "Country filter not available")
        }
    }
    
    /**
     * The tapped row index maps straight into the same array, so selectedCountry is always one of
     * the listed strings.
     */
    private fun showCountryDialog(countries: List<String>) {
        val countryNames = countries.toTypedArray()
        
        AlertDialog.Builder(this)
            .setTitle("Select Country")
            .setItems(countryNames) { dialog, which ->
                selectedCountry = countryNames[which]
                applyFilters()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    // Extract country info from channels with batching (coroutine version)
    private suspend fun getAvailableCountriesAsync(): List<String> {
        // The work runs on Dispatchers.Default so the scan of every channel against every code
        // stays off the main thread. The result is a set, so each code appears at most once.
        return withContext(Dispatchers.Default) {
            val countries = mutableSetOf<String>()
            countries.add("All Countries")

            // With no channels, the result is just ["All Countries"].
            if (allChannels.isEmpty()) return@withContext countries.toList()

            val countryCodes = listOf("US", "USA", "UK", "CA", "FR", "DE", "IT", "ES", "NL", "AU", "BR", "IN", "TR", "RU", "PL")

            // Process in batches of 1000 items
            val batchSize = 1000
            // Each channel is checked against each code with a substring match. A name containing
            // "USA" therefore adds both "US" and "USA".
            allChannels.chunked(batchSize).forEach { chunk ->
                chunk.forEach { channel ->
                    // Try to extract country from channel name or category
                    countryCodes.forEach { code ->
                        if (channel.name.contains(code, ignoreCase = true) ||
                            channel.category?.contains(code, ignoreCase = true) == true) {
                            countries.add(code)
                        }
                    }
                }
                // Yield between batches
                yield()
            }

            // The sort uses natural String order, so "All Countries" is not always first. For
            // example, {"All Countries", "US", "AU"} sorts to ["AU", "All Countries", "US"].
            countries.sorted()
        }
    }

    /**
     * Both references are set to null after release or dismiss, so calling this again does
     * nothing.
     */
    private fun stopPreview() {
        previewPlayer?.release()
        previewPlayer = null
        previewDialog?.dismiss()
        previewDialog = null
    }
}
