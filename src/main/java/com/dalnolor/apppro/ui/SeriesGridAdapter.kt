/*
 * Shows a list of Channel entries as a grid of series cards, each with its name and a poster
 * loaded by Glide. Every bind writes the title, starts or clears the poster load, and attaches
 * click and focus listeners that capture the entry being bound. A click hands that entry to the
 * callback given at construction, and focus scales the card.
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

class SeriesGridAdapter(
    private val series: List<Channel>,
    private val onSeriesClick: (Channel) -> Unit
) : RecyclerView.Adapter<SeriesGridAdapter.SeriesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series_grid, parent, false)
        return SeriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        holder.bind(series[position])
    }

    override fun getItemCount() = series.size

    inner class SeriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val seriesPoster: ImageView = itemView.findViewById(R.id.series_poster)
        private val seriesTitle: TextView = itemView.findViewById(R.id.series_title)

        fun bind(series: Channel) {
            seriesTitle.text = series.name

            // Load poster
            if (!series.logo.isNullOrEmpty()) {
                // DiskCacheStrategy.ALL keeps both the downloaded and the resized poster on disk,
                // and the series icon shows while loading and after a failed load.
                Glide.with(itemView.context)
                    .load(series.logo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_series)
                    .error(R.drawable.ic_series)
                    .into(seriesPoster)
            } else {
                // A null or empty logo cancels any pending load and shows the series icon.
                Glide.with(itemView.context).clear(seriesPoster)
                seriesPoster.setImageResource(R.drawable.ic_series)
            }

            // Click listener
            itemView.setOnClickListener {
                // The listener is replaced on every bind, so a recycled card reports the series it
                // now shows, not the one it held before.
                onSeriesClick(series)
            }

            // Focus effect
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Focused cards grow to 105% over 200 ms and shrink back on losing focus; only
                    // the drawn scale changes, so neighbouring cards keep their layout.
                    itemView.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start()
                } else {
                    itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
                }
            }
        }
    }
}
