package com.dalnolor.apppro.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.dalnolor.apppro.data.model.Category
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist

/**
 * The playlists with their channels and categories. A caller builds it with Room and hands its
 * DAOs to PlaylistRepository.
 */
@Database(entities = [Playlist::class, Channel::class, Category::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
    abstract fun channelDao(): ChannelDao
    abstract fun categoryDao(): CategoryDao
}
