/*
 * Reads and writes the playlists table. The two list queries return Flows ordered by creation
 * time, so observers get the new list after each change. The other calls run once. Two of them set
 * a single column by id and leave the rest of the row as it is.
 */
package com.dalnolor.apppro.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dalnolor.apppro.data.model.Playlist
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY createdAt")
    fun getAllPlaylists(): Flow<List<Playlist>>

    @Query("SELECT * FROM playlists WHERE isActive = 1 ORDER BY createdAt")
    fun getActivePlaylists(): Flow<List<Playlist>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM playlists WHERE id = :playlistId")
    fun getPlaylistById(playlistId: Long): Playlist?

    @Insert
    fun insertPlaylist(playlist: Playlist): Long

    @Update
    fun updatePlaylist(playlist: Playlist)

    @Query("DELETE FROM playlists WHERE id = :playlistId")
    fun deletePlaylistById(playlistId: Long)

    @Query("UPDATE playlists SET channelCount = :channelCount WHERE id = :playlistId")
    fun updateChannelCount(playlistId: Long, channelCount: Int)

    @Query("UPDATE playlists SET lastUpdated = :lastUpdated WHERE id = :playlistId")
    fun updateLastUpdated(playlistId: Long, lastUpdated: Long)
}
