/*
 * Lists the seasons of a series as focusable cards for remote or touch navigation, each showing a
 * title and an episode count. Every bind fills a card and installs click, key and focus listeners
 * that capture that position's Season, so a recycled card reports only the season it now shows. A
 * click and the D-pad center or Enter key lead to the same callback. Focus swaps the card
 * background, and debug logging records creation, binding, clicks and item counts.
 */
package com.dalnolor.apppro.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalnolor.apppro.R

class SeriesSeasonAdapter(
    private val seasons: List<Season>,
    private val onSeasonClick: (Season) -> Unit
) : RecyclerView.Adapter<SeriesSeasonAdapter.SeasonViewHolder>() {

    init {
        // Runs once at construction and writes one debug line for the list plus one per season, so
        // a series with 8 seasons logs 9 lines.
        android.util.Log.d("SeriesSeasonAdapter", "🎬 Adapter created with ${seasons.size} seasons")
        seasons.forEach { season ->
            android.util.Log.d("SeriesSeasonAdapter", "📺 Season ${season.number}: ${season.episodeCount} episodes")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_season, parent, false)
        return SeasonViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        val season = seasons[position]
        android.util.Log.d("SeriesSeasonAdapter", "🎯 Binding season ${season.number} at position $position")

        holder.seasonTitle.text = season.title
        holder.episodeCount.text = "${season.episodeCount} Episodes"

        holder.itemView.setOnClickListener {
            android.util.Log.d("SeriesSeasonAdapter", "🎬 Season ${season.number} clicked")
            onSeasonClick(season)
        }

        // D-pad center and Enter fire the season callback on the first key down only; repeats of
        // a held key are consumed without firing. Key up and other keys return false and pass on.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        if (event.repeatCount == 0) onSeasonClick(season)
                        true
                    }
                    else -> false
                }
            } else false
        }

        // isSelected follows focus so state-driven drawables inside the card can respond, and the
        // background switches between the focused and normal card drawables on each focus change.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.isSelected = hasFocus
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.season_card_focused)
            } else {
                v.setBackgroundResource(R.drawable.season_card_background)
            }
        }

        // Make sure the item view is focusable
        holder.itemView.isFocusable = true
        // Being focusable in touch mode lets a touch move focus to the card too, so the focused
        // background also appears on touch screens.
        holder.itemView.isFocusableInTouchMode = true
        holder.itemView.isClickable = true
    }

    override fun getItemCount(): Int {
        android.util.Log.d("SeriesSeasonAdapter", "📊 getItemCount() returning ${seasons.size}")
        return seasons.size
    }

    class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val seasonIcon: ImageView = itemView.findViewById(R.id.season_icon)
        val seasonTitle: TextView = itemView.findViewById(R.id.season_title)
        val episodeCount: TextView = itemView.findViewById(R.id.episode_count)
    }
}
