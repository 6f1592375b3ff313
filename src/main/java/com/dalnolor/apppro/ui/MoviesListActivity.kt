/*
 * Shows the movie entries for one category, taken from ContentCache, in three horizontal rows. It
 * lets the user search them and opens a details screen for a tapped movie. onCreate builds the
 * helpers, binds the views, wires the listeners and then loads the list, and the listeners and the
 * loader need the bound views to exist first. The loaded list is kept in allMovies, and every row
 * rebuild, search filter and View All list is derived from it. Tapping a movie fetches extra
 * details on a background coroutine when credentials are stored, then starts MovieDetailsActivity
 * with whatever extras were found.
 */
package com.dalnolor.apppro.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoviesListActivity : AppCompatActivity() {
    
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var playlistParser: PlaylistParser
    private lateinit var backButton: ImageView
    private lateinit var searchButton: ImageView
    private lateinit var categoryTitle: TextView
    private lateinit var searchContainer: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var clearSearch: ImageView
    private lateinit var topAddedRecycler: RecyclerView
    private lateinit var topRatedRecycler: RecyclerView
    private lateinit var allMoviesRecycler: RecyclerView
    private lateinit var topAddedAdapter: MoviesGridAdapter
    private lateinit var topRatedAdapter: MoviesGridAdapter
    private lateinit var allMoviesAdapter: MoviesGridAdapter
    
    /**
     * True while the search bar is shown. The back button reads it, so the first press closes the
     * search instead of finishing the activity.
     */
    private var isSearchMode = false
    /**
     * Full list for the current category, replaced only in loadMoviesForCategory. Filtering and
     * the View All lists read it without changing it, so an empty query can always restore the
     * rows from it.
     */
    private var allMovies: MutableList<Channel> = mutableListOf()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies_list)
        
        preferencesManager = PreferencesManager(this)
        playlistParser = PlaylistParser()
        
        // Must run before setupClickListeners and loadMoviesForCategory, which touch the lateinit
        // views and would throw if they were still unset.
        initViews()
        setupClickListeners()
        loadMoviesForCategory()
    }
    
    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        searchButton = findViewById(R.id.search_button)
        categoryTitle = findViewById(R.id.category_title)
        searchContainer = findViewById(R.id.search_container)
        searchInput = findViewById(R.id.search_input)
        clearSearch = findViewById(R.id.clear_search_button)
        topAddedRecycler = findViewById(R.id.top_added_recycler)
        topRatedRecycler = findViewById(R.id.top_rated_recycler)
        allMoviesRecycler = findViewById(R.id.all_movies_recycler)
    }
    
    private fun setupClickListeners() {
        backButton.setOnClickListener {
            if (isSearchMode) {
                hideSearch()
            } else {
                finish()
            }
        }
        
        searchButton.setOnClickListener {
            showSearch()
        }
        
        clearSearch.setOnClickListener {
            hideSearch()
        }
        
        // afterTextChanged runs on every edit, including the clear done by hideSearch, so each
        // keystroke rebuilds the rows. Empty text restores all three sections.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterMovies(s.toString())
            }
        })
        
        // The keyboard search action reapplies the same filter and returns true to consume the
        // action. Any other action returns false and is left to default handling.
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                filterMovies(searchInput.text.toString())
                true
            } else {
                false
            }
        }

        // View All click listeners
        findViewById<TextView>(R.id.view_all_top_added).setOnClickListener {
            // Each tap computes a fresh list of up to 20 from allMovies, so it can differ in order
            // and size from the 12 shown in the row.
            showFullGridView("Top Added", getTopAddedMovies())
        }

        findViewById<TextView>(R.id.view_all_top_rated).setOnClickListener {
            showFullGridView("Top Rated", getTopRatedMovies())
        }
    }
    
    private fun loadMoviesForCategory() {
        // A missing extra falls back to "ALL", which also becomes the title.
        val category = intent.getStringExtra("category") ?: "ALL"
        categoryTitle.text = category
        
        // "ALL" and "FAVOURITE" both take the whole cache, using the built-in list only when the
        // cache is empty. Any other value keeps cache entries whose category matches
        // case-insensitively. Entries with a null category never match, and a category with no
        // matches gives an empty list with no built-in entries added.
        allMovies = when (category) {
            "ALL", "FAVOURITE" -> {
                if (ContentCache.movies.isEmpty()) {
                    // Solo crear datos de prueba si realmente no hay nada en caché
                    getDemoMovies().toMutableList()
                } else {
                    ContentCache.movies.toMutableList()
                }
            }
            else -> {
                // Filtrar películas desde ContentCache, NO crear nuevas
                ContentCache.movies.filter { it.category?.equals(category, ignoreCase = true) == true }.toMutableList()
            }
        }
        
        setupHorizontalMoviesSections(allMovies)
    }
    
    /**
     * Eight fixed entries, all in category "DEMO MOVIES", so a search for "demo" matches all eight
     * through the category test.
     */
    private fun getDemoMovies(): MutableList<Channel> {
        return mutableListOf(
            Channel(
                id = "movie_1",
                name = "Big Buck Bunny",
                url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4",
                logo = "https://peach.blender.org/wp-content/uploads/title_anouncement.jpg?x11217",
                category = "DEMO MOVIES"
            ),
            Channel(
                id = "movie_2",
                name = "Elephant Dream",
                url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4",
                logo = "https://orange.blender.org/wp-content/themes/orange/images/media/gallery/s1_proog.jpg",
                category = "DEMO MOVIES"
            ),
            Channel(
                id = "movie_3",
                name = "For Bigger Blazes",
                url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4",
                logo = "https://storage.googleapis.com/gtv-videos-bucket/sample/images/ForBiggerBlazes.jpg",
                category = "DEMO MOVIES"
            ),
            Channel(
                id = "movie_4",
                name = "For Bigger Escape",
                url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerEscapes.mp4",
                logo = "https://storage.googleapis.com/gtv-videos-bucket/sample/images/ForBiggerEscapes.jpg",
                category = "DEMO MOVIES"
            ),
            Channel(
                id = "movie_5",
                name = "For Bigger Fun",
                url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerFun.mp4",
                logo = "https://storage.googleapis.com/gtv-videos-bucket/sample/images/ForBiggerFun.jpg",
                category = "DEMO MOVIES"
            ),
            Channel(
                id = "movie_6",
                name = "For Bigger Joyrides",
                url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerJoyrides.mp4",
                logo = "https://storage.googleapis.com/gtv-videos-bucket/sample/images/ForBiggerJoyrides.jpg",
                category = "DEMO MOVIES"
            ),
            Channel(
                id = "movie_7",
                name = "For Bigger Meltdowns",
                url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerMeltdowns.mp4",
                logo = "https://storage.googleapis.com/gtv-videos-bucket/sample/images/ForBiggerMeltdowns.jpg",
                category = "DEMO MOVIES"
            ),
            Channel(
                id = "movie_8",
                name = "Sintel",
                url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/Sintel.mp4",
                logo = "https://durian.blender.org/wp-content/uploads/2010/06/sintel_trailer_1080p.png",
                category = "DEMO MOVIES"
            )
        )
    }
    
    /**
     * Builds new adapters and layout managers for all three rows on every call. The third row
     * holds every entry sorted by name with plain String ordering, which is case-sensitive. With
     * the eight built-in entries, take(12) returns all eight, so the first two rows show the same
     * movies in different orders.
     */
    private fun setupHorizontalMoviesSections(movies: List<Channel>) {
        // Sección "Top Added" - 12 películas al azar
        val topAddedMovies = movies.shuffled().take(12)
        // shuffled gives a new random order on each call, so clearing the search or emptying the
        // query reshuffles this row.
        topAddedAdapter = MoviesGridAdapter(topAddedMovies) { movie ->
            openMovieDetails(movie)
        }
        topAddedRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        topAddedRecycler.adapter = topAddedAdapter
        
        // Sección "Top Rated" - las 12 películas con el nombre más largo
        val topRatedMovies = movies.sortedByDescending { it.name.length }.take(12) // Simulación de top rated
        // Sorted by name length, longest first. For the built-in list, "For Bigger Meltdowns" (20
        // characters) comes before "For Bigger Joyrides" (19). Names of equal length keep their
        // input order because the sort is stable.
        topRatedAdapter = MoviesGridAdapter(topRatedMovies) { movie ->
            openMovieDetails(movie)
        }
        topRatedRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        topRatedRecycler.adapter = topRatedAdapter
        
        // Sección "All Movies" - todas las películas en horizontal
        allMoviesAdapter = MoviesGridAdapter(movies.sortedBy { it.name }) { movie ->
            openMovieDetails(movie)
        }
        allMoviesRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        allMoviesRecycler.adapter = allMoviesAdapter
    }
    
    private fun openMovieDetails(movie: Channel) {
        // Cargar información adicional de la película
        lifecycleScope.launch(Dispatchers.IO) {
            // The try covers both the network call and the intent building. Any Exception goes to
            // the catch, which still opens the details screen with the basic extras.
            try {
                // Details are requested only when the server URL, username and password are all
                // non-empty. Otherwise movieInfo is null and only the five basic extras are sent.
                val movieInfo = if (preferencesManager.getServerUrl().isNotEmpty() && 
                                   preferencesManager.getUsername().isNotEmpty() && 
                                   preferencesManager.getPassword().isNotEmpty()) {
                    playlistParser.getMovieInfo(
                        preferencesManager.getServerUrl(),
                        preferencesManager.getUsername(),
                        preferencesManager.getPassword(),
                        movie.id
                    )
                } else {
                    null
                }
                
                // The activity is started back on the main dispatcher after the IO work.
                withContext(Dispatchers.Main) {
                    val intent = Intent(this@MoviesListActivity, MovieDetailsActivity::class.java).apply {
                        putExtra("movie_id", movie.id)
                        putExtra("movie_name", movie.name)
                        putExtra("movie_url", movie.url)
                        putExtra("movie_poster", movie.logo)
                        // The five basic extras are always set. The API extras below are added
                        // only when a value exists, so a missing value leaves its key unset.
                        putExtra("movie_category", movie.category)
                        
                        // Si tenemos información adicional de la API, la agregamos
                        movieInfo?.let { info ->
                            info.info?.let { movieDetails ->
                                (movieDetails.description ?: movieDetails.plot)?.let { putExtra("movie_description", it) }
                                // Paired fields take the first non-null value. For example, if
                                // description is null and plot is set, movie_description gets the
                                // plot text.
                                movieDetails.director?.let { putExtra("movie_director", it) }
                                (movieDetails.actors ?: movieDetails.cast)?.let { putExtra("movie_cast", it) }
                                movieDetails.genre?.let { putExtra("movie_genre", it) }
                                (movieDetails.rating ?: movieDetails.rating_5based)?.let { putExtra("movie_rating", it) }
                                movieDetails.releasedate?.let { putExtra("movie_year", it) }
                                (movieDetails.duration ?: movieDetails.episode_run_time)?.let { putExtra("movie_duration", it) }
                                movieDetails.youtube_trailer?.let { putExtra("movie_trailer", it) }
                                (movieDetails.cover_big ?: movieDetails.movie_image)?.let { putExtra("movie_cover", it) }
                            }
                        }
                    }
                    startActivity(intent)
                }
            } catch (e: Exception) {
                // Same five basic extras as the success path, with none of the API fields.
                withContext(Dispatchers.Main) {
                    // Si hay error, abrir con información básica
                    val intent = Intent(this@MoviesListActivity, MovieDetailsActivity::class.java).apply {
                        putExtra("movie_id", movie.id)
                        putExtra("movie_name", movie.name)
                        putExtra("movie_url", movie.url)
                        putExtra("movie_poster", movie.logo)
                        putExtra("movie_category", movie.category)
                    }
                    startActivity(intent)
                }
            }
        }
    }
    
    private fun showSearch() {
        isSearchMode = true
        searchContainer.visibility = View.VISIBLE
        // Focus is requested before showSoftInput, since the keyboard attaches to the focused
        // field.
        searchInput.requestFocus()
        
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
    }
    
    private fun hideSearch() {
        isSearchMode = false
        searchContainer.visibility = View.GONE
        // Clearing the text fires the TextWatcher with an empty string, which already rebuilds the
        // rows through filterMovies before the rebuild below runs.
        searchInput.text.clear()
        
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the input's window token to dismiss the keyboard that showSearch opened.
        imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
        
        setupHorizontalMoviesSections(allMovies)
    }
    
    private fun filterMovies(query: String) {
        // An empty query restores the three normal sections with a fresh shuffle instead of
        // showing an empty search result.
        if (query.isEmpty()) {
            setupHorizontalMoviesSections(allMovies)
            return
        }
        
        // Matches on name or category, ignoring case. For example, "bigger" matches the five
        // built-in titles that begin with "For Bigger".
        val filteredMovies = allMovies.filter { movie ->
            movie.name.contains(query, ignoreCase = true) ||
            movie.category?.contains(query, ignoreCase = true) == true
        }
        
        setupSearchResults(filteredMovies)
    }
    
    /**
     * Keeps the search bar visible, blanks the first two rows and shows the matches in the third
     * row in allMovies order, without sorting.
     */
    private fun setupSearchResults(movies: List<Channel>) {
        // En modo búsqueda, mostrar todos los resultados en una fila horizontal
        findViewById<LinearLayout>(R.id.search_container).visibility = View.VISIBLE
        
        // Vaciar las secciones "Top Added" y "Top Rated"
        topAddedAdapter = MoviesGridAdapter(emptyList()) { }
        // Adapters over empty lists blank the rows. Their click lambdas do nothing because there
        // are no items to tap.
        topRatedAdapter = MoviesGridAdapter(emptyList()) { }
        
        topAddedRecycler.adapter = topAddedAdapter
        topRatedRecycler.adapter = topRatedAdapter
        
        // Mostrar todos los resultados en "All Movies"
        allMoviesAdapter = MoviesGridAdapter(movies) { movie ->
            openMovieDetails(movie)
        }
        allMoviesRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        allMoviesRecycler.adapter = allMoviesAdapter
    }
    
    private fun getTopAddedMovies(): List<Channel> {
        // A separate shuffle from the one behind the row, so it is recomputed on each View All
        // tap.
        return allMovies.shuffled().take(20)
    }

    private fun getTopRatedMovies(): List<Channel> {
        // Same ordering rule as the Top Rated row, but with up to 20 entries instead of 12.
        return allMovies.sortedByDescending { it.name.length }.take(20)
    }

    private fun showFullGridView(sectionTitle: String, movies: List<Channel>) {
        val intent = Intent(this, MoviesGridActivity::class.java)
        intent.putExtra("section_title", sectionTitle)
        // Passes on the category extra this activity received, which may be null if it was started
        // without one.
        intent.putExtra("category", this.intent.getStringExtra("category"))

        // Guardar películas temporalmente en caché
        ContentCache.tempMovies = movies

        startActivity(intent)
    }
}
