/*
 * Keeps a playlist's channels and categories in local storage in step with what its parser
 * returns. Adding a playlist inserts the row first to get its id, then parses the playlist and
 * stores channels and per-category counts under that id. Refreshing and deleting first clear the
 * channels and categories stored for the id. All database work runs on the IO dispatcher.
 */
package com.dalnolor.apppro.data.repository

import com.dalnolor.apppro.data.database.CategoryDao
import com.dalnolor.apppro.data.database.ChannelDao
import com.dalnolor.apppro.data.database.PlaylistDao
import com.dalnolor.apppro.data.model.Category
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.network.PlaylistParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class PlaylistRepository(
    private val playlistDao: PlaylistDao,
    private val channelDao: ChannelDao,
    private val categoryDao: CategoryDao,
    private val playlistParser: PlaylistParser
) {
    
    fun getAllPlaylists(): Flow<List<Playlist>> = playlistDao.getAllPlaylists()
    
    fun getActivePlaylists(): Flow<List<Playlist>> = playlistDao.getActivePlaylists()
    
    /**
     * The insert comes first because the generated id is needed to tag the parsed channels; if
     * parsing throws, the exception reaches the caller after the row was inserted.
     */
    suspend fun addPlaylist(playlist: Playlist): Long = withContext(Dispatchers.IO) {
        val playlistId = playlistDao.insertPlaylist(playlist)
        loadPlaylistChannels(playlistId, playlist)
        playlistId
    }
    
    suspend fun updatePlaylist(playlist: Playlist) {
        withContext(Dispatchers.IO) {
            playlistDao.updatePlaylist(playlist)
        }
    }
    
    /**
     * Channels and categories keyed by this id are removed before the playlist row itself.
     */
    suspend fun deletePlaylist(playlistId: Long) {
        withContext(Dispatchers.IO) {
            channelDao.deleteChannelsByPlaylist(playlistId)
            categoryDao.deleteCategoriesByPlaylist(playlistId)
            playlistDao.deletePlaylistById(playlistId)
        }
    }
    
    /**
     * Returns null when no playlist has this id; otherwise the old channels are dropped and
     * reloaded, then the timestamp is set.
     */
    suspend fun refreshPlaylist(playlistId: Long) = withContext(Dispatchers.IO) {
        val playlist = playlistDao.getPlaylistById(playlistId) ?: return@withContext null
        
        channelDao.deleteChannelsByPlaylist(playlistId)
        categoryDao.deleteCategoriesByPlaylist(playlistId)
        
        loadPlaylistChannels(playlistId, playlist)
        
        playlistDao.updateLastUpdated(playlistId, System.currentTimeMillis())
    }
    
    private suspend fun loadPlaylistChannels(playlistId: Long, playlist: Playlist) {
        try {
            val channels = playlistParser.parsePlaylist(playlist)
            // Parsed channels get this stored id in place of whatever playlistId they carried.
            val channelsWithPlaylistId = channels.map { it.copy(playlistId = playlistId) }
            channelDao.insertChannels(channelsWithPlaylistId)
            
            // Create categories
            val categoryMap = channelsWithPlaylistId
                .groupBy { it.category }
            
            // Channels in categories A, A, B give Category(A, id, 2) and Category(B, id, 1).
            val categories = categoryMap.map { (name, channels) ->
                Category(name, playlistId, channels.size)
            }
            categoryDao.insertCategories(categories)
            
            // Update channel count
            playlistDao.updateChannelCount(playlistId, channels.size)
            
        } catch (e: Exception) {
            // A failure is logged and passed on, so a failed refresh is not marked as updated.
            e.printStackTrace()
            throw e
        }
    }
}
