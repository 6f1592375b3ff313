/*
 * A stored playlist account. Room generates id when it is 0. createdAt defaults to the
 * construction time and orders the DAO's lists, and lastUpdated starts at 0.
 */
package com.dalnolor.apppro.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val name: String,
    val url: String,
    val type: PlaylistType,
    val username: String? = null,
    val password: String? = null,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val channelCount: Int = 0,
    val lastUpdated: Long = 0L
)
