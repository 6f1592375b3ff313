/*
 * Shows movie category names in a two-column grid that the user can narrow with a search box, and
 * opens MoviesListActivity for a tapped category, passing its name as the "category" extra. The
 * category list is built once in onCreate, from ContentCache.movies or from a fixed list when that
 * cache is empty, and kept in allCategories. Every search edit filters that full list and swaps a
 * new adapter into the same recycler.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.utils.ContentCache

class MovieCategoriesActivity : AppCompatActivity() {
    
    private lateinit var backButton: ImageView
    private lateinit var searchButton: ImageView
    private lateinit var searchContainer: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var clearSearchButton: ImageView
    private lateinit var categoriesRecycler: RecyclerView
    private lateinit var categoriesAdapter: MovieCategoriesAdapter
    
    /**
     * This is the full, unfiltered list, assigned only in setupCategoriesAdapter. Each search
     * filters from it rather than from the previous result, so deleting characters widens the
     * results again.
     */
    private var allCategories: List<String> = emptyList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_categories)
        
        // initViews must run first, because the listeners and the adapter setup both use the
        // lateinit views it assigns; touching one earlier throws
        // UninitializedPropertyAccessException.
        initViews()
        setupClickListeners()
        loadMovieCategories()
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
            override fun afterTextChanged(s: Editable?) {
                filterCategories(s.toString())
            }
        })
    }
    
    private fun loadMovieCategories() {
        val cachedMovies = ContentCache.movies
        if (cachedMovies.isEmpty()) {
            // fallback static list if cache empty
            val fallback = listOf(
                "ALL", "MULTI-LANG| TOP 2025 MOVIES", "MULTI-LANG| TOP 2024 MOVIES",
                "MULTI-LANG| TOP 2023 MOVIES", "MULTI-LANG| TOP 2022/2021 MOVIES",
                "MULTI-LANG| MOVIES", "MULTI-LANG| MOVIES SINCE 2019 (4K&1080P)",
                "MULTI-LANG| SPORT", "MULTI-LANG| NETFLIX", "MULTI-LANG| CHRISTMAS MOVIES",
                "EN| NEW RELEASES", "FAVOURITE"
            )
            setupCategoriesAdapter(fallback)
        } else {
            // The set drops repeated names, so many movies sharing a category give one card.
            val set = linkedSetOf<String>()
            set.add("ALL")
            set.add("FAVOURITE")
            cachedMovies.forEach { ch ->
                val cat = ch.category
                // Movies with a null, empty or whitespace-only category add nothing.
                if (!cat.isNullOrBlank()) set.add(cat)
            }
            // Natural String sorting places ALL and FAVOURITE among the real categories by
            // character order, e.g. ALL, EN| ..., FAVOURITE, MULTI-LANG| ..., so the set's
            // insertion order is not kept.
            val categories = set.toList().sorted()
            setupCategoriesAdapter(categories)
        }
    }
    
    private fun setupCategoriesAdapter(categories: List<String>) {
        allCategories = categories
        categoriesAdapter = MovieCategoriesAdapter(categories) { category ->
            val intent = Intent(this, MoviesListActivity::class.java)
            intent.putExtra("category", category)
            startActivity(intent)
        }
        
        // The layout manager is set only here. Later filtering replaces the adapter but keeps this
        // two-column grid.
        categoriesRecycler.layoutManager = GridLayoutManager(this, 2)
        categoriesRecycler.adapter = categoriesAdapter
        
        // Focus on the category grid
        categoriesRecycler.requestFocus()
    }
    
    private fun toggleSearch() {
        if (searchContainer.visibility == View.VISIBLE) {
            searchContainer.visibility = View.GONE
            // Hiding the box also empties the query, so the full list is back and reopening starts
            // clean.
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
    
    /**
     * A blank or whitespace-only query shows everything. Otherwise each name is kept if it
     * contains the query ignoring case, so "net" keeps "MULTI-LANG| NETFLIX".
     */
    private fun filterCategories(query: String) {
        val filteredCategories = if (query.isBlank()) {
            allCategories
        } else {
            allCategories.filter { it.contains(query, ignoreCase = true) }
        }
        
        updateCategoriesAdapter(filteredCategories)
    }
    
    private fun updateCategoriesAdapter(categories: List<String>) {
        // A fresh adapter is built for each filter result instead of updating the old one. Its
        // click handler matches the one in setupCategoriesAdapter.
        categoriesAdapter = MovieCategoriesAdapter(categories) { category ->
            val intent = Intent(this, MoviesListActivity::class.java)
            intent.putExtra("category", category)
            startActivity(intent)
        }
        categoriesRecycler.adapter = categoriesAdapter
    }
}
