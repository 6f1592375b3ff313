/*
 * Binds Channel items to poster-and-title cards for the movie grid, loading posters with Glide and
 * enlarging the focused card for remote or D-pad navigation. Each bind sets the poster, the click
 * listener and the focus listener again, because holders are recycled across positions and would
 * otherwise carry another movie's state. Clicks go back through onMovieClick with the bound
 * Channel.
 */
package com.dalnolor.apppro.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel

class MoviesGridAdapter(
    private val movies: List<Channel>,
    private val onMovieClick: (Channel) -> Unit
) : RecyclerView.Adapter<MoviesGridAdapter.MovieViewHolder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie_grid, parent, false)
        return MovieViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]
        holder.bind(movie)
    }
    
    override fun getItemCount(): Int = movies.size
    
    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val moviePoster: ImageView = itemView.findViewById(R.id.movie_poster)
        private val movieTitle: TextView = itemView.findViewById(R.id.movie_title)
        
        fun bind(movie: Channel) {
            movieTitle.text = movie.name
            
            // Load movie poster
            if (!movie.logo.isNullOrEmpty()) {
                // DiskCacheStrategy.ALL keeps both the downloaded and the transformed image on
                // disk, so scrolling back to a poster can skip a new download. The placeholder
                // shows while loading and again if the load fails.
                Glide.with(itemView.context)
                    .load(movie.logo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_movie_placeholder)
                    .error(R.drawable.ic_movie_placeholder)
                    .into(moviePoster)
            } else {
                // An explicit reset, since a recycled card would otherwise keep, or still receive,
                // the previous movie's poster.
                Glide.with(itemView.context).clear(moviePoster)
                moviePoster.setImageResource(R.drawable.ic_movie_placeholder)
            }
            
            // Click listener
            itemView.setOnClickListener {
                onMovieClick(movie)
            }
            
            // TV Focus handling
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Gaining focus scales the card to 110% over 200 ms, and losing focus animates
                    // it back to 100%, so the card the remote is on stands out.
                    itemView.animate()
                        .scaleX(1.1f)
                        .scaleY(1.1f)
                        .setDuration(200)
                        .start()
                } else {
                    itemView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(200)
                        .start()
                }
            }
        }
    }
}
