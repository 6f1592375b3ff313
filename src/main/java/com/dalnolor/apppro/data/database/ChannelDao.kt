/*
 * Inserts channels in bulk and clears them per playlist. Channels are keyed by id plus playlistId,
 * so REPLACE lets a re-insert overwrite the existing row.
 */
package com.dalnolor.apppro.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalnolor.apppro.data.model.Channel

@Dao
interface ChannelDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChannels(channels: List<Channel>)

    @Query("DELETE FROM channels WHERE playlistId = :playlistId")
    fun deleteChannelsByPlaylist(playlistId: Long)
}
