/*
 * Binds a fixed list of Channel episodes into item_series_episode rows: the adapter inflates one
 * row per view holder and passes each position's Channel to EpisodeViewHolder.bind. bind sets the
 * title and thumbnail, rebuilds the star row and installs click, key and focus listeners that
 * close over the bound Channel. Each rebind therefore replaces the previous listeners. A touch
 * click and Enter or D-pad center both reach the same onEpisodeClick callback, and focus changes
 * scale and recolour the row.
 */
package com.dalnolor.apppro.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel

class SeriesEpisodeAdapter(
    private val episodes: List<Channel>,
    private val onEpisodeClick: (Channel) -> Unit
) : RecyclerView.Adapter<SeriesEpisodeAdapter.EpisodeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve against it.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series_episode, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = episodes[position]
        holder.bind(episode)
    }

    override fun getItemCount(): Int = episodes.size

    /**
     * Declared inner so bind can call the adapter's onEpisodeClick; the four child views are
     * looked up once per holder and reused on every rebind.
     */
    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val episodeThumbnail: ImageView = itemView.findViewById(R.id.episode_thumbnail)
        private val episodeTitle: TextView = itemView.findViewById(R.id.episode_title)
        private val episodeRating: LinearLayout = itemView.findViewById(R.id.episode_rating)
        private val episodeDuration: TextView = itemView.findViewById(R.id.episode_duration)

        fun bind(episode: Channel) {
            episodeTitle.text = episode.name

            // Episode duration is hidden
            episodeDuration.visibility = View.GONE

            // A null or empty logo cancels any pending load and shows the series icon directly;
            // the same icon covers loading and failed loads.
            if (!episode.logo.isNullOrEmpty()) {
                // Glide ties the request to this ImageView, so a recycled row's earlier request is
                // replaced by this one; DiskCacheStrategy.ALL keeps both the source and the
                // decoded image on disk.
                Glide.with(itemView.context)
                    .load(episode.logo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_series)
                    .error(R.drawable.ic_series)
                    .into(episodeThumbnail)
            } else {
                Glide.with(itemView.context).clear(episodeThumbnail)
                episodeThumbnail.setImageResource(R.drawable.ic_series)
            }

            // Runs on every bind and clears the container first, so a recycled row never piles up
            // extra stars.
            setupEpisodeRating()

            // A remote can move focus only to focusable rows, and the key and focus listeners
            // below fire only on the focused view.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            itemView.isClickable = true

            // Set click listeners
            itemView.setOnClickListener {
                onEpisodeClick(episode)
            }

            // Only the key-down of Enter or D-pad center is consumed; returning false for key-up
            // and every other key leaves them to the framework, including D-pad moves between
            // rows.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                            onEpisodeClick(episode)
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }

            // Set focus listeners
            itemView.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    // A new animate() on the same properties replaces the running animation, so
                    // quick focus moves back and forth settle at the last requested scale.
                    view.animate()
                        .scaleX(1.05f)
                        .scaleY(1.05f)
                        .setDuration(200)
                        .start()

                    view.setBackgroundColor(itemView.context.getColor(R.color.fire_orange))
                    episodeTitle.setTextColor(itemView.context.getColor(android.R.color.white))
                    episodeTitle.typeface = android.graphics.Typeface.DEFAULT_BOLD
                } else {
                    view.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(200)
                        .start()

                    // The title stays white in both states, so only the background, scale and bold
                    // weight mark the focused row.
                    view.setBackgroundColor(itemView.context.getColor(R.color.transparent))
                    episodeTitle.setTextColor(itemView.context.getColor(android.R.color.white))
                    episodeTitle.typeface = android.graphics.Typeface.DEFAULT
                }
            }
        }

        /**
         * Adds five square stars of episode_star_size with episode_star_margin after each, all
         * using the filled icon, so every episode shows the same five-star row whatever its data.
         */
        private fun setupEpisodeRating() {
            episodeRating.removeAllViews()
            repeat(5) {
                val star = ImageView(itemView.context)
                val layoutParams = LinearLayout.LayoutParams(
                    itemView.context.resources.getDimensionPixelSize(R.dimen.episode_star_size),
                    itemView.context.resources.getDimensionPixelSize(R.dimen.episode_star_size)
                ).apply {
                    marginEnd = itemView.context.resources.getDimensionPixelSize(R.dimen.episode_star_margin)
                }
                star.layoutParams = layoutParams

                star.setImageResource(R.drawable.ic_star_filled)

                episodeRating.addView(star)
            }
        }

        private fun generateUniqueEpisodeDuration(episodeId: String): String {
            val hash = Math.abs(episodeId.hashCode())
            val minutes = (hash % 41) + 20
            val seconds = (hash / 100) % 60
            return String.format("%02d:%02d:%02d", 0, minutes, seconds)
        }
    }
}
