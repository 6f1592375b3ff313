/*
 * Shows a searchable two-column grid of series category names and opens the series list for the
 * one that is tapped. onCreate binds the views, wires the listeners, then starts loadCategories,
 * which builds the list off the main thread and hands it to setupCategoriesAdapter on the main
 * thread. allCategories keeps the full, unfiltered list. Each search edit filters that list and
 * swaps in a new adapter, while the grid layout set up once stays in place. Searching before
 * loading finishes filters an empty list.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesCategoriesActivity : AppCompatActivity() {
    
    private lateinit var categoriesRecycler: RecyclerView
    private lateinit var categoriesAdapter: SeriesCategoriesAdapter
    private lateinit var backButton: ImageView
    private lateinit var searchButton: ImageView
    private lateinit var searchContainer: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var clearSearchButton: ImageView
    
    /**
     * Full category list that the search filters against. It is empty until loadCategories
     * delivers, and it is replaced by assignment rather than mutated.
     */
    private var allCategories = listOf<String>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_categories)
        
        initViews()
        setupClickListeners()
        // Must come after initViews, since loading ends in setupCategoriesAdapter, which uses
        // categoriesRecycler.
        loadCategories()
    }
    
    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        searchButton = findViewById(R.id.search_button)
        searchContainer = findViewById(R.id.search_container)
        searchInput = findViewById(R.id.search_input)
        clearSearchButton = findViewById(R.id.clear_search_button)
        categoriesRecycler = findViewById(R.id.categories_recycler)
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
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Filtering on afterTextChanged means every edit reapplies the filter, including the
            // setText calls from toggleSearch and clearSearch.
            override fun afterTextChanged(s: Editable?) {
                filterCategories(s.toString())
            }
        })
    }
    
    private fun loadCategories() {
        // Runs on the IO dispatcher, so any view work has to go through
        // withContext(Dispatchers.Main) as done below.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val preferencesManager = PreferencesManager(this@SeriesCategoriesActivity)
                val (serverUrl, username, password) = preferencesManager.getSavedCredentials()
                
                // The credentials are only checked for presence; their values are not used here,
                // and the categories come from the series already held in ContentCache.
                if (serverUrl != null && username != null && password != null) {
                    // Gunakan kategori dari series yang sudah ada di ContentCache
                    val allSeries = ContentCache.series
                    // "ALL" always leads, followed by the unique non-null categories in sorted
                    // order. For example, series with categories B, A, B and null give ALL, A, B.
                    allCategories = mutableListOf("ALL").apply {
                        addAll(allSeries.mapNotNull { it.category }.distinct().sorted())
                    }
                    Log.d("SeriesCategoriesActivity", "Using actual series categories instead of API categories")
                    Log.d("SeriesCategoriesActivity", "Categories from series data: $allCategories")
                } else {
                    // Use demo data for series categories
                    allCategories = listOf(
                        "ALL",
                        "MULTI-LANG| TV SERIES",
                        "MULTI-LANG| TOP SERIES 2025",
                        "MULTI-LANG| TOP SERIES 2024",
                        "MULTI-LANG| TOP SERIES 2023",
                        "MULTI-LANG| NETFLIX SERIES",
                        "MULTI-LANG| HBO SERIES",
                        "MULTI-LANG| AMAZON PRIME SERIES",
                        "MULTI-LANG| DISNEY+ SERIES",
                        "EN| DRAMA SERIES",
                        "EN| COMEDY SERIES",
                        "EN| ACTION SERIES",
                        "EN| THRILLER SERIES",
                        "EN| SCI-FI SERIES",
                        "FAVOURITE"
                    )
                    Log.d("SeriesCategoriesActivity", "Using demo series categories")
                }
                
                // The adapter and RecyclerView must be touched on the main thread.
                withContext(Dispatchers.Main) {
                    setupCategoriesAdapter(allCategories)
                }
                
            } catch (e: Exception) {
                // An exception while reading the credentials or the cache falls back to a shorter
                // fixed list, so the grid still gets categories.
                Log.e("SeriesCategoriesActivity", "Error loading categories: ${e.message}")
                allCategories = listOf("ALL", "MULTI-LANG| TV SERIES", "MULTI-LANG| NETFLIX SERIES", "MULTI-LANG| HBO SERIES", "EN| DRAMA SERIES", "EN| COMEDY SERIES")
                withContext(Dispatchers.Main) {
                    setupCategoriesAdapter(allCategories)
                }
            }
        }
    }
    
    private fun setupCategoriesAdapter(categories: List<String>) {
        // Stores the list again, so filtering starts from what is actually shown.
        allCategories = categories
        // Tapping a card passes its exact label, including ALL or FAVOURITE, as the "category"
        // extra to SeriesListActivity.
        categoriesAdapter = SeriesCategoriesAdapter(categories) { category ->
            // Navigate to series list filtered by category
            val intent = Intent(this, SeriesListActivity::class.java)
            intent.putExtra("category", category)
            startActivity(intent)
        }
        
        // Use 2 columns for grid layout
        val layoutManager = GridLayoutManager(this, 2)
        // Set only here. updateCategoriesAdapter swaps just the adapter and relies on this
        // two-column layout.
        categoriesRecycler.layoutManager = layoutManager
        categoriesRecycler.adapter = categoriesAdapter
        
        // Focus the category grid
        categoriesRecycler.requestFocus()
    }
    
    private fun toggleSearch() {
        // Hiding the search also clears the query, which restores the full list. Showing it only
        // focuses the input.
        if (searchContainer.visibility == View.VISIBLE) {
            searchContainer.visibility = View.GONE
            searchInput.setText("")
            filterCategories("")
        } else {
            searchContainer.visibility = View.VISIBLE
            searchInput.requestFocus()
        }
    }
    
    private fun clearSearch() {
        searchInput.setText("")
        filterCategories("")
    }
    
    private fun filterCategories(query: String) {
        // Blank means empty or whitespace only, and returns every category.
        val filteredCategories = if (query.isBlank()) {
            allCategories
        } else {
            // Case-insensitive substring match. For example, "drama" keeps "EN| DRAMA SERIES", and
            // "en|" keeps every EN entry.
            allCategories.filter { it.contains(query, ignoreCase = true) }
        }
        
        // Update adapter with filtered list
        updateCategoriesAdapter(filteredCategories)
    }
    
    private fun updateCategoriesAdapter(categories: List<String>) {
        // A fresh adapter is built for each query, since SeriesCategoriesAdapter holds a fixed
        // list. Click handling matches setupCategoriesAdapter.
        categoriesAdapter = SeriesCategoriesAdapter(categories) { category ->
            // Navigate to series list filtered by category
            val intent = Intent(this, SeriesListActivity::class.java)
            intent.putExtra("category", category)
            startActivity(intent)
        }
        categoriesRecycler.adapter = categoriesAdapter
    }
}
