/*
 * Shows a fixed list of movies as focusable, clickable rows, each with a title and a poster loaded
 * through Glide, and passes the chosen movie to the click callback. The list is set once by the
 * constructor and no method replaces it.
 */
package com.dalnolor.apppro.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel

class RelatedMoviesAdapter(
    private val movies: List<Channel>,
    private val onMovieClick: (Channel) -> Unit
) : RecyclerView.Adapter<RelatedMoviesAdapter.MovieViewHolder>() {

    class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val moviePoster: ImageView = itemView.findViewById(R.id.related_movie_poster)
        val movieTitle: TextView = itemView.findViewById(R.id.related_movie_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_related_movie, parent, false)
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        // RecyclerView supplies only positions below getItemCount, which is movies.size.
        val movie = movies[position]

        holder.movieTitle.text = movie.name
        
        // A null or empty logo cancels any pending load and sets the placeholder directly, so a
        // recycled holder never keeps another movie's poster.
        if (!movie.logo.isNullOrEmpty()) {
            // The placeholder shows while loading and also on failure, including a request that
            // runs past the 10000 ms timeout.
            Glide.with(holder.itemView.context)
                .load(movie.logo)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .timeout(10000)
                .into(holder.moviePoster)
        } else {
            Glide.with(holder.itemView.context).clear(holder.moviePoster)
            holder.moviePoster.setImageResource(R.drawable.ic_movie_placeholder)
        }

        // The listener is set again on every bind, so a recycled row always reports the movie now
        // bound to it.
        holder.itemView.setOnClickListener {
            onMovieClick(movie)
        }

        // Make items focusable and clickable
        holder.itemView.isFocusable = true
        // These flags are set on every bind, so every row is reachable with a D-pad and not only
        // by touch.
        holder.itemView.isClickable = true
    }

    override fun getItemCount(): Int = movies.size
}
