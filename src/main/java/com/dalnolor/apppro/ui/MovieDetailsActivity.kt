/*
 * Shows the details screen for one movie described by intent extras and starts playback from it.
 * onCreate binds the views, builds currentMovie from the id, name and URL extras, wires the back
 * and play buttons, then fills a horizontal list of same-category movies taken from ContentCache;
 * later steps read the currentMovie set by earlier ones. Descriptive fields come from optional
 * metadata extras first, then from a fixed table of titles matched by lowercased name, and
 * otherwise from values derived from the title's hash code. Ratings are rendered as a
 * five-character star string by generateStarRating.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.ContentCache

/**
 * Movie details activity
 * Displays movie information and allows playback
 */
class MovieDetailsActivity : AppCompatActivity() {
    
    /**
     * All view fields are lateinit and are only assigned in initializeViews, so reading one before
     * that call throws UninitializedPropertyAccessException.
     */
    private lateinit var moviePoster: ImageView
    private lateinit var movieTitle: TextView
    private lateinit var movieDirector: TextView
    private lateinit var movieReleaseDate: TextView
    private lateinit var movieDuration: TextView
    private lateinit var movieGenre: TextView
    private lateinit var movieCast: TextView
    private lateinit var movieDescription: TextView
    private lateinit var movieRating: TextView
    private lateinit var watchNowBtn: Button
    private lateinit var relatedMoviesRecycler: RecyclerView
    private lateinit var backButton: ImageView
    
    /**
     * Stays null when the intent lacks an id, name or URL; the play button and the related-movie
     * filter both check it.
     */
    private var currentMovie: Channel? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_details)
        
        // The order matters: the views must be bound before anything writes to them, and
        // currentMovie must be built before the buttons and the related list use it.
        initializeViews()
        loadMovieData()
        setupButtons()
        loadRelatedMovies()
    }
    
    private fun initializeViews() {
        moviePoster = findViewById(R.id.movie_poster)
        movieTitle = findViewById(R.id.movie_title)
        movieDirector = findViewById(R.id.movie_director)
        movieReleaseDate = findViewById(R.id.movie_release_date)
        movieDuration = findViewById(R.id.movie_duration)
        movieGenre = findViewById(R.id.movie_genre)
        movieCast = findViewById(R.id.movie_cast)
        movieDescription = findViewById(R.id.movie_description)
        movieRating = findViewById(R.id.movie_rating)
        watchNowBtn = findViewById(R.id.watch_now_btn)
        relatedMoviesRecycler = findViewById(R.id.related_movies_recycler)
        backButton = findViewById(R.id.back_button)
    }
    
    private fun loadMovieData() {
        // Only these five extras are needed to build the movie; the richer metadata extras are
        // read later in setMovieMetadata.
        val intentMovieId = intent.getStringExtra("movie_id")
        val movieName = intent.getStringExtra("movie_name")
        val movieUrl = intent.getStringExtra("movie_url")
        val moviePosterUrl = intent.getStringExtra("movie_poster")
        val movieCategory = intent.getStringExtra("movie_category")
        
        // If we have basic movie data, create the movie object
        if (intentMovieId != null && movieName != null && movieUrl != null) {
            // Missing optional extras get defaults here: no poster becomes an empty logo, which
            // takes the placeholder branch in displayMovieInfo, and no category becomes "Movies",
            // which also drives the related-movie filter.
            currentMovie = Channel(
                id = intentMovieId,
                name = movieName,
                url = movieUrl,
                logo = moviePosterUrl ?: "",
                category = movieCategory ?: "Movies",
                channelNumber = 1L,
                isFavorite = false
            )
            
            // When any required extra is absent this call is skipped, so every text view keeps
            // whatever its layout defines.
            displayMovieInfo()
        }
    }
    
    private fun displayMovieInfo() {
        val movie = currentMovie
        
        if (movie != null) {
            // Basic movie information from the channel object
            movieTitle.text = movie.name
            
            // Load movie poster if available
            if (!movie.logo.isNullOrEmpty()) {
                // Glide shows the placeholder while loading and again if the request fails or
                // exceeds the timeout; the request is tied to this activity's lifecycle.
                Glide.with(this)
                    .load(movie.logo)
                    .placeholder(R.drawable.ic_movie_placeholder)
                    .error(R.drawable.ic_movie_placeholder)
                    .timeout(10000) // 10 second timeout
                    .into(moviePoster)
            } else {
                // Covers the empty logo that loadMovieData substitutes for a missing poster extra.
                moviePoster.setImageResource(R.drawable.ic_movie_placeholder)
            }
            
            // Set movie metadata
            setMovieMetadata(movie)
        }
    }
    
    private fun setupButtons() {
        // Back button
        backButton.setOnClickListener {
            // Closes this screen and returns to whatever activity launched it.
            finish()
        }
        
        // Watch now button
        watchNowBtn.setOnClickListener {
            // With no currentMovie a tap does nothing; otherwise the stored URL and name are
            // handed to the player.
            currentMovie?.let { movie ->
                val intent = PlayerActivity.createIntent(this, movie.url, movie.name)
                startActivity(intent)
            }
        }
    }
    
    private fun loadRelatedMovies() {
        // Takes a read-only snapshot so the filter lambda below compares against one fixed value.
        val currentMovie = this.currentMovie
        
        // Get related movies from the same category (exclude current movie)
        val relatedMovies = ContentCache.movies
            .filter { it.category == currentMovie?.category && it.id != currentMovie?.id }
            .take(10) // Limit to 10 related movies
        
        // With no matches the recycler gets neither a layout manager nor an adapter, so it stays
        // empty.
        if (relatedMovies.isNotEmpty()) {
            // Only the five basic extras are forwarded, so the new screen never receives metadata
            // extras and falls back to the title table or generated info.
            val adapter = RelatedMoviesAdapter(relatedMovies) { relatedMovie ->
                // Start a new MovieDetailsActivity for the related movie
                val intent = Intent(this, MovieDetailsActivity::class.java).apply {
                    putExtra("movie_id", relatedMovie.id)
                    putExtra("movie_name", relatedMovie.name)
                    putExtra("movie_url", relatedMovie.url)
                    putExtra("movie_poster", relatedMovie.logo)
                    putExtra("movie_category", relatedMovie.category)
                }
                startActivity(intent)
                // Finishing before the next details screen opens replaces this one, so repeated
                // taps do not stack details screens on the back stack.
                finish() // Close current activity
            }
            
            // Lays the related movies out in a single horizontal row.
            relatedMoviesRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            relatedMoviesRecycler.adapter = adapter
        }
    }
    
    /**
     * Sets movie metadata (director, genre, year, etc.)
     */
    private fun setMovieMetadata(movie: Channel) {
        // Check if metadata was passed in the intent extras first
        val m3uDirector = intent.getStringExtra("movie_director")
        // The intent-metadata branch below is taken when any one of director, year or description
        // is non-empty; each field is then checked on its own.
        val m3uYear = intent.getStringExtra("movie_year")
        val m3uDuration = intent.getStringExtra("movie_duration")
        val m3uGenre = intent.getStringExtra("movie_genre")
        val m3uCast = intent.getStringExtra("movie_cast")
        val m3uDescription = intent.getStringExtra("movie_description")
        val m3uRating = intent.getStringExtra("movie_rating")
        
        // If we have metadata from the intent, use it first
        if (!m3uDirector.isNullOrEmpty() || !m3uYear.isNullOrEmpty() || !m3uDescription.isNullOrEmpty()) {
            // Each field also rejects the literal text "null", which is treated like a missing
            // value; genre falls back to the movie's category instead of a fixed phrase.
            movieDirector.text = if (!m3uDirector.isNullOrEmpty() && m3uDirector != "null") "Director: $m3uDirector" else "Director: Information not available"
            movieReleaseDate.text = if (!m3uYear.isNullOrEmpty() && m3uYear != "null") "Release Date: $m3uYear" else "Release Date: Unknown"
            movieDuration.text = if (!m3uDuration.isNullOrEmpty() && m3uDuration != "null") "Duration: $m3uDuration" else "Duration: Unknown"
            movieGenre.text = if (!m3uGenre.isNullOrEmpty() && m3uGenre != "null") "Genre: $m3uGenre" else "Genre: ${movie.category ?: "Unknown"}"
            movieCast.text = if (!m3uCast.isNullOrEmpty() && m3uCast != "null") "Cast: $m3uCast" else "Cast: Information not available"
            
            movieDescription.text = if (!m3uDescription.isNullOrEmpty() && m3uDescription != "null") {
                m3uDescription
            } else {
                "Movie information is not available from the current source. This content may be from an IPTV provider that doesn't include detailed metadata."
            }
            
            movieRating.text = if (!m3uRating.isNullOrEmpty() && m3uRating != "null") {
                // The server's rating is out of 10 and is halved onto five stars, so 8.4 renders as
                // "★★★★☆". A rating that does not parse as a number, such as "PG", falls back to
                // 3.5, which renders as "★★★☆☆".
                val rating = m3uRating.toFloatOrNull()?.div(2) ?: 3.5f
                // Passing 9.6 gives 4.8, which clamps to four full stars plus a half marker, and
                // the output has five characters in total.
                generateStarRating(rating)
            } else {
                // Without a rating extra, the rating is derived from the title's hash code, so the
                // same title always gets the same stars.
                generateUniqueMovieRating(movie.name)
            }
            // Returning here skips the title table and generated info, so intent metadata takes
            // priority over both.
            return
        }
        
        // For specific movies that we know about, provide detailed information
        when (movie.name.lowercase()) {
            "big buck bunny" -> {
                // Each fixed branch matches only when the whole lowercased title equals its key
                // exactly; a title with extra words falls through to the generated branch.
                movieDirector.text = "Director: Sacha Goedegebure"
                movieReleaseDate.text = "Release Date: 2008"
                movieDuration.text = "Duration: 09:56"
                movieGenre.text = "Genre: Animation, Comedy"
                movieCast.text = "Cast: Emo Philips, Pete Browngardt"
                movieDescription.text = "Big Buck Bunny is a 2008 computer-animated comedy short film featuring a giant rabbit who defends his forest friends from a group of rodents. Created by the Blender Institute as an open-source project to demonstrate the capabilities of the free 3D creation suite Blender."
                movieRating.text = "★★★★☆"
            }
            "elephant dream" -> {
                movieDirector.text = "Director: Bassam Kurdali"
                movieReleaseDate.text = "Release Date: 2006"
                movieDuration.text = "Duration: 10:53"
                movieGenre.text = "Genre: Animation, Sci-Fi"
                movieCast.text = "Cast: Tygo Gernandt, Cas Jansen"
                movieDescription.text = "Elephants Dream is a computer-generated short film that was produced almost completely using the free software 3D suite Blender. A story about communication and passing on knowledge between generations."
                movieRating.text = "★★★★☆"
            }
            "sintel" -> {
                movieDirector.text = "Director: Colin Levy"
                movieReleaseDate.text = "Release Date: 2010"
                movieDuration.text = "Duration: 14:48"
                movieGenre.text = "Genre: Animation, Fantasy"
                movieCast.text = "Cast: Halina Reijn, Thom Hoffman"
                movieDescription.text = "Sintel is an independently produced short film, initiated by the Blender Foundation. The film follows a girl named Sintel who is searching for a baby dragon she calls Scales."
                movieRating.text = "★★★★★"
            }
            "for bigger blazes" -> {
                movieDirector.text = "Director: Google Creative Lab"
                movieReleaseDate.text = "Release Date: 2016"
                movieDuration.text = "Duration: 00:15"
                movieGenre.text = "Genre: Action, Demo"
                movieCast.text = "Cast: Demo Content"
                movieDescription.text = "A high-quality demo video showcasing spectacular fire and explosion effects, designed to demonstrate video streaming capabilities and visual quality."
                movieRating.text = "★★★☆☆"
            }
            "for bigger escape" -> {
                movieDirector.text = "Director: Google Creative Lab"
                movieReleaseDate.text = "Release Date: 2016"
                movieDuration.text = "Duration: 00:15"
                movieGenre.text = "Genre: Action, Demo"
                movieCast.text = "Cast: Demo Content"
                movieDescription.text = "An action-packed demo video featuring escape sequences and high-speed chases, created to showcase streaming video quality and performance."
                movieRating.text = "★★★☆☆"
            }
            "for bigger fun" -> {
                movieDirector.text = "Director: Google Creative Lab"
                movieReleaseDate.text = "Release Date: 2016"
                movieDuration.text = "Duration: 00:15"
                movieGenre.text = "Genre: Comedy, Demo"
                movieCast.text = "Cast: Demo Content"
                movieDescription.text = "A fun and colorful demo video designed to test video streaming capabilities with vibrant colors and dynamic movement sequences."
                movieRating.text = "★★★☆☆"
            }
            "for bigger joyrides" -> {
                movieDirector.text = "Director: Google Creative Lab"
                movieReleaseDate.text = "Release Date: 2016"
                movieDuration.text = "Duration: 00:15"
                movieGenre.text = "Genre: Action, Demo"
                movieCast.text = "Cast: Demo Content"
                movieDescription.text = "An exhilarating demo video featuring high-speed vehicle sequences and scenic landscapes, perfect for testing video streaming quality."
                movieRating.text = "★★★☆☆"
            }
            "for bigger meltdowns" -> {
                movieDirector.text = "Director: Google Creative Lab"
                movieReleaseDate.text = "Release Date: 2016"
                movieDuration.text = "Duration: 00:15"
                movieGenre.text = "Genre: Action, Demo"
                movieCast.text = "Cast: Demo Content"
                movieDescription.text = "A dramatic demo video showcasing intense action sequences and special effects, designed to demonstrate high-quality video streaming capabilities."
                movieRating.text = "★★★☆☆"
            }
            else -> {
                // Generate enhanced local metadata for unknown movies
                val localInfo = generateEnhancedMovieInfo(movie.name)
                // Every field in this branch comes from generateEnhancedMovieInfo, so unknown
                // titles still show a full set of labels.
                movieDirector.text = "Director: ${localInfo.director}"
                movieReleaseDate.text = "Release Date: ${localInfo.year}"
                movieDuration.text = "Duration: ${localInfo.duration}"
                movieGenre.text = "Genre: ${localInfo.genre}"
                movieCast.text = "Cast: ${localInfo.cast}"
                movieDescription.text = localInfo.description
                
                // Generate a unique rating based on movie name hash
                val uniqueRating = generateUniqueMovieRating(movie.name)
                // Uses the same hash-based rating as the intent branch when no rating extra is
                // present.
                movieRating.text = uniqueRating
            }
        }
    }
    
    /**
     * Generate a unique rating based on movie name to ensure variety
     * Uses simple text characters
     */
    private fun generateUniqueMovieRating(movieName: String): String {
        // Use a simple hash of the movie name to generate a rating
        val hash = movieName.hashCode()
        // hash % 100 lies between -99 and 99, so its absolute value is 0 to 99. For example, a
        // remainder of -37 gives 37, then 3.0 + 0.37 × 2 = 3.74, which renders as three full
        // stars, a half marker and one empty star.
        val baseRating = 3.0f + (Math.abs(hash % 100) / 100.0f) * 2.0f // Range: 3.0 to just under 5.0
        
        return generateStarRating(baseRating)
    }
    
    /**
     * Generate star rating as text
     */
    private fun generateStarRating(rating: Float): String {
        // Clamping keeps the star counts valid for out-of-range input, such as an unparsed rating
        // above 10 that halves to more than 5.
        val clampedRating = rating.coerceIn(0f, 5f)
        val fullStars = clampedRating.toInt().coerceIn(0, 5)
        // A fractional part of 0.5 or more adds one half marker. For 2.6, there are 2 full stars,
        // a half marker and 2 empty stars, giving "★★☆☆☆".
        val hasHalf = (clampedRating - fullStars) >= 0.5f
        // Subtracting the half marker keeps the string at five characters; coerceAtLeast stops the
        // count from going negative.
        val emptyStars = (5 - fullStars - if (hasHalf) 1 else 0).coerceAtLeast(0)
        
        return "★".repeat(fullStars) + 
               (if (hasHalf) "☆" else "") + 
               "☆".repeat(emptyStars)
    }
    
    /**
     * Generated movie info based on name when no metadata is available
     */
    private data class LocalMovieInfo(
        val director: String,
        val year: String,
        val duration: String,
        val genre: String,
        val cast: String,
        val description: String
    )
    
    private fun generateEnhancedMovieInfo(movieName: String): LocalMovieInfo {
        // Try to extract year from movie name if present
        val yearRegex = Regex("\\b(19|20)\\d{2}\\b")
        /**
         * Takes the first standalone four-digit number starting with 19 or 20; a title without one
         * uses the fixed default year set in the return below.
         */
        val extractedYear = yearRegex.find(movieName)?.value
        
        // Generate realistic movie data based on name characteristics
        val genres = when {
            // The branches are checked top to bottom and the first match wins, so "Space Wars"
            // gets "Sci-Fi, Adventure" from the space check before the war check runs. The checks
            // match substrings while ignoring case, so "doc" or "sci" inside longer words also
            // match.
            movieName.contains("action", true) || movieName.contains("fight", true) -> "Action, Thriller"
            movieName.contains("comedy", true) || movieName.contains("funny", true) -> "Comedy"
            movieName.contains("horror", true) || movieName.contains("scary", true) -> "Horror, Thriller"
            movieName.contains("romance", true) || movieName.contains("love", true) -> "Romance, Drama"
            movieName.contains("sci", true) || movieName.contains("space", true) -> "Sci-Fi, Adventure"
            movieName.contains("crime", true) || movieName.contains("police", true) -> "Crime, Drama"
            movieName.contains("war", true) || movieName.contains("battle", true) -> "War, Action"
            movieName.contains("family", true) || movieName.contains("kids", true) -> "Family, Comedy"
            movieName.contains("documentary", true) || movieName.contains("doc", true) -> "Documentary"
            else -> "Drama, Adventure"
        }
        
        // Generate varied directors
        val directors = listOf(
            "Christopher Nolan", "Martin Scorsese", "Quentin Tarantino", "Steven Spielberg",
            "David Fincher", "Ridley Scott", "James Cameron", "Denis Villeneuve",
            "Jordan Peele", "Greta Gerwig", "Rian Johnson", "Edgar Wright"
        )
        /**
         * The remainder of hash by 12 lies between -11 and 11, and its absolute value is a valid
         * index; a remainder of -5 picks the sixth name.
         */
        val director = directors[Math.abs(movieName.hashCode() % directors.size)]
        
        // Generate realistic duration (90-149 minutes)
        val baseDuration = Math.abs(movieName.hashCode()) % 60 + 90
        /**
         * A hash remainder of 35 gives 125 minutes, which splits into 2 hours and 5 minutes and is
         * shown as "2h 5m".
         */
        val hours = baseDuration / 60
        val minutes = baseDuration % 60
        val duration = "${hours}h ${minutes}m"
        
        // Generate detailed description
        val description = "An engaging ${genres.lowercase()} film that delivers compelling storytelling " +
                "and memorable performances. This movie offers viewers an immersive experience " +
                "with high production values and excellent cinematography."
        
        /**
         * The cast is a fixed phrase and the description only varies with the matched genre, so
         * different titles in the same genre share identical text.
         */
        return LocalMovieInfo(
            director = director,
            year = extractedYear ?: "2023",
            duration = duration,
            genre = genres,
            cast = "Star-studded ensemble cast",
            description = description
        )
    }
}
