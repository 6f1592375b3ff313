/*
 * Shows a searchable two-column grid of live TV category names and opens a channel list for the
 * category the user picks. onCreate binds the views, starts category loading in a lifecycle
 * coroutine, then wires the buttons and search box. Loading asks PlaylistParser for Xtream live
 * categories when saved credentials exist. Without credentials, or on any exception, it derives
 * categories from ContentCache's live channels, with a fixed list as the last resort. The loaded
 * list is kept in allCategories; search text filters it into a fresh adapter, and hiding search
 * restores the full list.
 */
package com.dalnolor.apppro.ui

import android.content.Context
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
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import kotlinx.coroutines.launch

class LiveTvCategoriesActivity : AppCompatActivity() {

    private lateinit var categoriesRecycler: RecyclerView
    private lateinit var backButton: ImageView
    private lateinit var searchButton: ImageView
    private lateinit var searchContainer: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var clearSearchButton: ImageView

    /**
     * Replaced on every load and every search update rather than having its data changed.
     */
    private lateinit var categoriesAdapter: MovieCategoriesAdapter

    /**
     * Full list from the last load, which every filter starts from. It stays empty until loading
     * finishes, so a search typed earlier matches nothing.
     */
    private var allCategories: List<String> = emptyList()
    /**
     * Tracks whether searchContainer is shown; toggleSearch flips it and picks show or hide from
     * the new value.
     */
    private var isSearchVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv_categories)

        initViews()
        setupRecyclerView()
        setupClickListeners()
    }

    private fun initViews() {
        categoriesRecycler = findViewById(R.id.categories_recycler)
        backButton = findViewById(R.id.back_button)
        searchButton = findViewById(R.id.search_button)
        searchContainer = findViewById(R.id.search_container)
        searchInput = findViewById(R.id.search_input)
        clearSearchButton = findViewById(R.id.clear_search_button)
    }

    private fun setupRecyclerView() {
        // Load categories dynamically from Xtream API
        loadLiveTvCategories()
    }

    private fun loadLiveTvCategories() {
        lifecycleScope.launch {
            try {
                // Get credentials
                val preferencesManager = PreferencesManager(this@LiveTvCategoriesActivity)
                // All three saved values must be non-null to query the server; if any one is
                // missing, the cache path is used instead.
                val (server, username, password) = preferencesManager.getSavedCredentials()

                if (server == null || username == null || password == null) {
                    // Fall back to cache-based categories if no credentials
                    setupCategoriesFromCache()
                    return@launch
                }

                // Create playlist object
                val playlist = Playlist(
                    id = 1,
                    name = "Xtream IPTV",
                    url = server,
                    type = PlaylistType.XTREAM,
                    username = username,
                    password = password,
                    isActive = true
                )

                // Fetch categories from the API
                val playlistParser = PlaylistParser()
                // Any exception here, including a network failure, is caught below and falls back
                // to the cached categories, so the screen still gets a list.
                val categories = playlistParser.getXtreamLiveCategories(playlist)

                android.util.Log.d("LiveTvCategories", "Loaded ${categories.size} categories from API: $categories")

                // Setup adapter with real categories
                setupCategoriesAdapter(categories)

            } catch (e: Exception) {
                android.util.Log.e("LiveTvCategories", "Error loading categories: ${e.message}")
                // Fallback to cache-based categories
                setupCategoriesFromCache()
            }
        }
    }

    private fun setupCategoriesAdapter(categories: List<String>) {
        // Store all categories for search functionality
        allCategories = categories

        // Each tap starts ChannelsListActivity with the category name under the "category" extra;
        // updateCategoriesAdapter builds the same click behaviour.
        categoriesAdapter = MovieCategoriesAdapter(
            categories = categories,
            onCategoryClick = { category ->
                // Navigate to channels list with this category
                val intent = Intent(this, ChannelsListActivity::class.java)
                intent.putExtra("category", category)
                startActivity(intent)
            }
        )

        // The layout manager is set only here, and later adapter swaps keep it, so the grid always
        // has two columns.
        categoriesRecycler.layoutManager = GridLayoutManager(this, 2)
        categoriesRecycler.adapter = categoriesAdapter

        // Auto-focus first item
        categoriesRecycler.requestFocus()
    }

    private fun setupCategoriesFromCache() {
        // Fallback: Get all unique categories from loaded live channels cache
        val cachedChannels = com.dalnolor.apppro.utils.ContentCache.liveChannels
        // A set, so channels sharing a category add it once; names are trimmed first, so copies
        // that differ only in surrounding spaces merge.
        val categoriesSet = mutableSetOf<String>()

        // Always add "ALL" category
        categoriesSet.add("ALL")

        cachedChannels.forEach { channel ->
            val category = channel.category
            // Channels with no category, a blank one, or exactly "General" add nothing.
            if (!category.isNullOrBlank() && category != "General") {
                categoriesSet.add(category.trim())
            }
        }

        // If only "ALL" category found, use hardcoded categories as fallback
        if (categoriesSet.size <= 1) {
            val fallbackCategories = listOf(
                "VIP | EUROW 2025",
                "VIP | PPV-SPORT EVENTS",
                "VIP | SPORTING EVENTS",
                "VIP | F1 and MotoGP",
                "AR | ARAB SPORT",
                "AR | BEIN Entertainment",
                "Entertainment",
                "News",
                "Sports",
                "Movies",
                "Kids",
                "Music"
            )
            categoriesSet.addAll(fallbackCategories)
        }

        // "ALL" is forced to the front and the rest use case-sensitive string order. For example,
        // {"News", "ALL", "Kids"} becomes ALL, Kids, News.
        val categories = categoriesSet.toList().sortedWith { a, b ->
            when {
                a == "ALL" -> -1 // ALL first
                b == "ALL" -> 1
                else -> a.compareTo(b)
            }
        }

        setupCategoriesAdapter(categories)
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }

        searchButton.setOnClickListener {
            toggleSearch()
        }

        clearSearchButton.setOnClickListener {
            clearSearch()
        }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every edit, including the clear done by clearSearch, which empties the
                // text and so shows the full list.
                filterCategories(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun toggleSearch() {
        isSearchVisible = !isSearchVisible

        if (isSearchVisible) {
            searchContainer.visibility = View.VISIBLE
            searchInput.requestFocus()

            // Show keyboard
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_IMPLICIT asks for the keyboard only as an implicit request, after the input has
            // taken focus.
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
        } else {
            searchContainer.visibility = View.GONE
            searchInput.clearFocus()

            // Hide keyboard
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard using the search field's window token.
            imm.hideSoftInputFromWindow(searchInput.windowToken, 0)

            // Reset to show all categories
            updateCategoriesAdapter(allCategories)
        }
    }

    private fun clearSearch() {
        // Clearing the text first fires onTextChanged with an empty string, which restores the
        // full list before the bar is hidden.
        searchInput.text.clear()
        searchInput.clearFocus()
        // The clear button sits in the search bar, which is shown, so this toggle hides it.
        toggleSearch()
    }

    private fun filterCategories(query: String) {
        // An empty query shows every category rather than running the filter.
        if (query.isEmpty()) {
            updateCategoriesAdapter(allCategories)
            return
        }

        // Case-insensitive substring match: "sport" matches "AR | ARAB SPORT" and "VIP | PPV-SPORT
        // EVENTS" but not "Sports Talk" only if spelled differently; "Sports" also matches.
        val filteredCategories = allCategories.filter { category ->
            category.contains(query, ignoreCase = true)
        }

        updateCategoriesAdapter(filteredCategories)
        android.util.Log.d("LiveTvCategories", "Search '$query' found ${filteredCategories.size} categories")
    }

    /**
     * Swaps in a new adapter but leaves allCategories untouched, so the next filter still searches
     * the full list.
     */
    private fun updateCategoriesAdapter(categories: List<String>) {
        categoriesAdapter = MovieCategoriesAdapter(
            categories = categories,
            onCategoryClick = { category ->
                // Navigate to channels list with this category
                val intent = Intent(this, ChannelsListActivity::class.java)
                intent.putExtra("category", category)
                startActivity(intent)
            }
        )
        categoriesRecycler.adapter = categoriesAdapter
    }
}
