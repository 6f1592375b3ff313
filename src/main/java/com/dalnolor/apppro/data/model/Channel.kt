package com.dalnolor.apppro.data.model

import androidx.room.Entity

/**
 * A live channel, movie, series or episode. Gson writes and reads it for the disk cache, and Room
 * stores it per playlist.
 */
@Entity(tableName = "channels", primaryKeys = ["id", "playlistId"])
data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val logo: String? = null,
    val category: String = "",
    val epgChannelId: String? = null,
    val playlistId: Long = 0L,
    val channelNumber: Long? = null,
    val isFavorite: Boolean = false,
    val lastWatched: Long = 0L,
    val isLive: Boolean = true,
    val duration: String? = null
)
