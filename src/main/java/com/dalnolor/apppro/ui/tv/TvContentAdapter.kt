/*
 * Shows channels as TV cards inflated from tv_content_card, loads each thumbnail with Glide and
 * shows a live badge on live items. Each bind attaches focus, click and long-click listeners to
 * the card. When D-pad focus lands on a card, it scales up and shows its focus indicator, and the
 * bound position is recorded for getFocusedPosition. updateChannels swaps the whole list and
 * redraws every item.
 */
package com.dalnolor.apppro.ui.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel

class TvContentAdapter(
    private var channels: List<Channel>,
    private val onItemClick: (Channel) -> Unit,
    private val onItemLongClick: ((Channel) -> Unit)? = null
) : RecyclerView.Adapter<TvContentAdapter.ContentViewHolder>() {
    
    /**
     * Stays -1 until some card gains focus.
     */
    private var focusedPosition = -1
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.tv_content_card, parent, false)
        return ContentViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        val channel = channels[position]
        
        // Set content data
        holder.title.text = channel.name
        // A null category is shown as "General".
        holder.category.text = channel.category ?: "General"
        
        // Load thumbnail with Glide
        Glide.with(holder.itemView.context)
            .load(channel.logo)
            .placeholder(R.drawable.content_placeholder)
            .error(R.drawable.content_placeholder)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .into(holder.thumbnail)
        
        // Show live indicator if needed
        if (channel.isLive) {
            holder.liveIndicator.visibility = View.VISIBLE
        } else {
            // GONE removes the badge's space from the layout, so cards without it lay out as if it
            // were absent.
            holder.liveIndicator.visibility = View.GONE
        }
        
        // Handle focus
        holder.cardView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Grows the card to 110% over 100 ms. Losing focus animates it back to 100%.
                focusedPosition = position
                holder.focusIndicator.visibility = View.VISIBLE
                holder.cardView.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .setDuration(100)
                    .start()
            } else {
                // INVISIBLE keeps the indicator's space, so the card's layout does not shift when
                // focus moves.
                holder.focusIndicator.visibility = View.INVISIBLE
                holder.cardView.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(100)
                    .start()
            }
        }
        
        // Handle click
        holder.cardView.setOnClickListener {
            onItemClick(channel)
        }
        
        // Handle long click
        holder.cardView.setOnLongClickListener {
            onItemLongClick?.invoke(channel)
            // Returning true consumes the long press even when no callback is set, so the click
            // listener does not also fire.
            true
        }
        
        // Make focusable for D-pad navigation
        holder.cardView.isFocusable = true
        // Not focusable in touch mode, so a tap clicks the card at once instead of first giving it
        // focus.
        holder.cardView.isFocusableInTouchMode = false
    }
    
    override fun getItemCount() = channels.size
    
    fun updateChannels(newChannels: List<Channel>) {
        channels = newChannels
        // Rebinds every item, so all cards pick up the new list regardless of which entries
        // changed.
        notifyDataSetChanged()
    }
    
    fun getFocusedPosition(): Int = focusedPosition
    
    class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Requires the root of tv_content_card to be a CardView. Any other root type makes this
         * cast throw.
         */
        val cardView: CardView = itemView as CardView
        val thumbnail: ImageView = itemView.findViewById(R.id.content_thumbnail)
        val title: TextView = itemView.findViewById(R.id.content_title)
        val category: TextView = itemView.findViewById(R.id.content_category)
        val liveIndicator: View = itemView.findViewById(R.id.live_indicator)
        val focusIndicator: View = itemView.findViewById(R.id.focus_indicator)
    }
}
