/*
 * Builds focusable image cards of a fixed image size for leanback rows and binds each Channel's
 * name, category and logo into them. The card image is cleared again when the view is unbound.
 */
package com.dalnolor.apppro.ui.tv

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel

/**
 * Draws a Channel in a leanback row as an image card: its logo, its name and its category.
 */
class ChannelPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            // Focusable so a D-pad can move onto the card as well as touch.
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // The cast is unchecked, so the row adapter must hold only Channel items; anything else
        // throws ClassCastException here.
        val channel = item as Channel
        val cardView = viewHolder.view as ImageCardView
        cardView.titleText = channel.name
        cardView.contentText = channel.category
        // A null logo or a failed load both end on content_placeholder, because error and
        // placeholder use the same drawable.
        Glide.with(cardView.context)
            .load(channel.logo)
            .placeholder(R.drawable.content_placeholder)
            .error(R.drawable.content_placeholder)
            .into(cardView.mainImageView)
    }

    /**
     * Drops the image when the card leaves use, so a recycled card keeps no reference to the old
     * logo.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }

    companion object {
        private const val CARD_WIDTH = 313
        private const val CARD_HEIGHT = 176
    }
}
