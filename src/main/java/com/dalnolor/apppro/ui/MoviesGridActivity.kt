/*
 * Displays one section of movies as a grid and opens a details screen for whichever movie is
 * clicked. onCreate inflates the layout, looks up the views, wires the back button and then loads
 * the grid, in that order because the later steps use the lateinit views. A null
 * ContentCache.tempMovies gives an empty grid rather than an error.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.utils.ContentCache

/**
 * Shows a four-column movie grid. The movies come from ContentCache.tempMovies, not from intent
 * extras, and the title comes from "section_title", defaulting to "Movies".
 */
class MoviesGridActivity : AppCompatActivity() {
    
    private lateinit var backButton: ImageView
    private lateinit var sectionTitle: TextView
    private lateinit var moviesRecycler: RecyclerView
    private lateinit var moviesAdapter: MoviesGridAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies_grid)
        
        initViews()
        setupClickListeners()
        loadMovies()
    }
    
    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        sectionTitle = findViewById(R.id.section_title)
        moviesRecycler = findViewById(R.id.movies_recycler)
    }
    
    private fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }
    }
    
    private fun loadMovies() {
        val title = intent.getStringExtra("section_title") ?: "Movies"
        sectionTitle.text = title
        
        val sectionMovies = ContentCache.tempMovies ?: emptyList()
        
        // Each click hands the Channel at that grid position to openMovieDetails.
        moviesAdapter = MoviesGridAdapter(sectionMovies) { movie ->
            openMovieDetails(movie)
        }
        
        moviesRecycler.layoutManager = GridLayoutManager(this, 4)
        moviesRecycler.adapter = moviesAdapter
        
        // Focus on movies recycler
        moviesRecycler.requestFocus()
    }
    
    /**
     * Passes five Channel fields as separate extras rather than the Channel itself. They are keyed
     * movie_id, movie_name, movie_url, movie_poster and movie_category, so the details screen
     * receives only these values.
     */
    private fun openMovieDetails(movie: Channel) {
        val intent = Intent(this, MovieDetailsActivity::class.java).apply {
            putExtra("movie_id", movie.id)
            putExtra("movie_name", movie.name)
            putExtra("movie_url", movie.url)
            putExtra("movie_poster", movie.logo)
            putExtra("movie_category", movie.category)
        }
        startActivity(intent)
    }
}
