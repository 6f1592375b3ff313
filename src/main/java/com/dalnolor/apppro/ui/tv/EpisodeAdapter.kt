/*
 * Inflates episode_card rows over a replaceable list of Channel episodes. Each row shows the name
 * and duration. A click passes the bound episode to the callback given at construction.
 * updateEpisodes swaps the whole list and redraws every row.
 */
package com.dalnolor.apppro.ui.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel

/**
 * Episode rows for ModernSeriesEpisodesActivity. A click hands back the episode.
 */
class EpisodeAdapter(
    private var episodes: List<Channel>,
    private val onEpisodeClick: (Channel) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.episode_card, parent, false)
        return EpisodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = episodes[position]
        holder.title.text = episode.name
        // A null duration shows empty text instead of "null".
        holder.duration.text = episode.duration ?: ""
        // The listener is set again on every bind, so a recycled holder reports the episode it now
        // shows.
        holder.itemView.setOnClickListener { onEpisodeClick(episode) }
    }

    override fun getItemCount() = episodes.size

    /**
     * No diff is computed; notifyDataSetChanged rebinds all rows, whatever changed.
     */
    fun updateEpisodes(newEpisodes: List<Channel>) {
        episodes = newEpisodes
        notifyDataSetChanged()
    }

    /**
     * The two views are looked up once per holder, not on each bind.
     */
    class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.episode_title)
        val duration: TextView = itemView.findViewById(R.id.episode_duration)
    }
}
