/*
 * Shows the series held in ContentCache.tempSeries as a four-column grid and, when one is chosen,
 * fetches extra details before opening SeriesDetailsActivity. onCreate finds the views, wires the
 * back button and then fills the grid, in that order, because loadSeriesGrid writes into views
 * that initViews must already have found. Choosing a series starts a coroutine on lifecycleScope.
 * getSeriesInfo reads the saved credentials and queries PlaylistParser on the IO dispatcher, and
 * any result adds plot, year, rating and similar extras to the intent. A failure still opens the
 * details screen with only the basic series fields.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.MovieInfo
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesGridActivity : AppCompatActivity() {

    private lateinit var seriesRecycler: RecyclerView
    private lateinit var backButton: ImageView
    private lateinit var sectionTitle: TextView
    private lateinit var seriesAdapter: SeriesGridAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_grid)

        initViews()
        setupClickListeners()
        loadSeriesGrid()
    }

    private fun initViews() {
        backButton = findViewById(R.id.back_button)
        sectionTitle = findViewById(R.id.section_title)
        seriesRecycler = findViewById(R.id.series_recycler)
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener { finish() }
    }

    private fun loadSeriesGrid() {
        // Falls back to "Series" when the launching intent has no section_title extra.
        val title = intent.getStringExtra("section_title") ?: "Series"
        sectionTitle.text = title

        // The series are read from a shared cache rather than loaded here; a null cache yields an
        // empty grid instead of an error.
        val seriesList = ContentCache.tempSeries ?: emptyList()

        // Four columns; the adapter's click callback routes each chosen series through
        // openSeriesDetails.
        seriesRecycler.layoutManager = GridLayoutManager(this, 4)
        seriesAdapter = SeriesGridAdapter(seriesList) { series ->
            openSeriesDetails(series)
        }
        seriesRecycler.adapter = seriesAdapter

        // Give the grid focus
        seriesRecycler.requestFocus()
    }

    private fun openSeriesDetails(series: Channel) {
        // Load series info to get cast, director, etc.
        lifecycleScope.launch {
            // The coroutine runs on the main thread and only getSeriesInfo's body moves to IO, so
            // startActivity is called back on the main thread; lifecycleScope cancels the work if
            // the activity is destroyed.
            try {
                val seriesInfo = getSeriesInfo(series)

                val intent = Intent(this@SeriesGridActivity, SeriesDetailsActivity::class.java)
                intent.putExtra("series_id", series.id)
                intent.putExtra("series_name", series.name)
                intent.putExtra("series_url", series.url)
                intent.putExtra("series_logo", series.logo)
                intent.putExtra("series_category", series.category)

                // Add series info data if available
                seriesInfo?.let { info ->
                    intent.putExtra("series_description", info.info?.plot ?: info.movie_data?.plot)
                    // Each extra prefers info.info and falls back to info.movie_data; when both
                    // are null, the extra is put as null.
                    intent.putExtra("series_year", info.info?.releasedate ?: info.movie_data?.releaseDate)
                    intent.putExtra("series_rating", info.info?.rating ?: info.movie_data?.rating)
                    intent.putExtra("series_genre", info.info?.genre ?: info.movie_data?.genre)
                    intent.putExtra("series_cast", info.info?.cast ?: info.movie_data?.cast)
                    intent.putExtra("series_director", info.info?.director ?: info.movie_data?.director)
                    // The cover comes from movie_image and is sent separately from series_logo,
                    // which is taken from the Channel.
                    intent.putExtra("series_cover", info.info?.movie_image ?: info.movie_data?.movie_image)
                }

                startActivity(intent)
            } catch (e: Exception) {
                // getSeriesInfo already turns its own errors into null, so this branch handles
                // failures outside it and opens the details screen with only the five Channel
                // fields.
                Log.e("SeriesGridActivity", "Error getting series info: ${e.message}")
                // Still open details activity but without series info
                val intent = Intent(this@SeriesGridActivity, SeriesDetailsActivity::class.java)
                intent.putExtra("series_id", series.id)
                intent.putExtra("series_name", series.name)
                intent.putExtra("series_url", series.url)
                intent.putExtra("series_logo", series.logo)
                intent.putExtra("series_category", series.category)
                startActivity(intent)
            }
        }
    }

    private suspend fun getSeriesInfo(series: Channel): MovieInfo? {
        // The IO dispatcher keeps the preference read and the network request off the main thread.
        return withContext(Dispatchers.IO) {
            try {
                val preferencesManager = PreferencesManager(this@SeriesGridActivity)
                // The request is made only when all three credentials are non-null; otherwise the
                // result is null and no request is made.
                val (serverUrl, username, password) = preferencesManager.getSavedCredentials()

                if (serverUrl != null &&
                    username != null &&
                    password != null) {

                    // A fresh parser is created for each request and given series.id along with
                    // the saved credentials.
                    val playlistParser = PlaylistParser()
                    playlistParser.getSeriesInfo(
                        serverUrl,
                        username,
                        password,
                        series.id
                    )
                } else {
                    null
                }
            } catch (e: Exception) {
                // Every exception is logged and becomes null, so callers see missing info rather
                // than an error.
                Log.e("SeriesGridActivity", "Failed to get series info: ${e.message}")
                null
            }
        }
    }
}
