/*
 * Filters the in-memory live channel cache by the category extra and lists the matches in a
 * vertical RecyclerView. The list is built once in onCreate.
 */
package com.dalnolor.apppro.ui

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.ui.tv.TvContentAdapter
import com.dalnolor.apppro.utils.ContentCache

/**
 * The cached live channels of the category in extra "category" ("ALL" shows every channel). A
 * channel opens the player with its stream URL.
 */
class ChannelsListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels_list)

        // A missing extra falls back to ALL, so the whole cache is shown.
        val category = intent.getStringExtra("category") ?: "ALL"
        val channels = if (category == "ALL") {
            ContentCache.liveChannels
        } else {
            // Both sides are trimmed, so a channel category of "News " matches an extra of "News".
            // The comparison is still case-sensitive.
            ContentCache.liveChannels.filter { it.category.trim() == category.trim() }
        }
        Log.d("ChannelsListActivity", "Category '$category': ${channels.size} channels")

        val channelsRecycler = findViewById<RecyclerView>(R.id.channels_recycler)
        channelsRecycler.layoutManager = LinearLayoutManager(this)
        channelsRecycler.adapter = TvContentAdapter(channels, onItemClick = { channel ->
            startActivity(PlayerActivity.createIntent(this, channel.url, channel.name))
        })
    }
}
