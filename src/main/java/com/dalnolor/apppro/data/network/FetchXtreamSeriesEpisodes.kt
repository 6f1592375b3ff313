/*
 * Loads the episodes of one series by calling get_series_info with the given series id on the IO
 * dispatcher. The response stream goes to parseSeriesInfoResponse together with the playlist id,
 * base URL, credentials and series id. A non-200 status or any exception results in an empty list.
 */
package com.dalnolor.apppro.data.network

import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistParser.parseXtreamSeriesEpisodesOnIo(playlist: Playlist, seriesId: String): List<Channel> = withContext(Dispatchers.IO) {
    try {
        val baseUrl = playlist.url.removeSuffix("/")
        // Unlike the other loaders, this one sends the request even when credentials are null,
        // using empty strings in their place.
        val username = playlist.username ?: ""
        val password = playlist.password ?: ""
        
        val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series_info&series_id=$seriesId"
        // Credentials are left out of the log
        android.util.Log.d("PlaylistParser", "Fetching series episodes from: $baseUrl/player_api.php?action=get_series_info&series_id=$seriesId")
        
        val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        // Both timeouts are 30 seconds: a longer connect wait than the catalogue loaders' 15
        // seconds, and a shorter read wait than their 60.
        conn.connectTimeout = 30000
        conn.readTimeout = 30000
        conn.setRequestProperty("User-Agent", "FireIPTV/1.0")
        
        val responseCode = conn.responseCode
        
        if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
            android.util.Log.e("PlaylistParser", "HTTP error $responseCode for series info")
            conn.disconnect()
            return@withContext emptyList()
        }
        
        val episodes = parseSeriesInfoResponse(conn.inputStream, playlist.id, baseUrl, username, password, seriesId)
        android.util.Log.d("PlaylistParser", "Parsed ${episodes.size} episodes for series $seriesId")
        
        episodes
    } catch (e: Exception) {
        android.util.Log.e("PlaylistParser", "Error fetching series episodes: ${e.message}")
        emptyList()
    }
}
