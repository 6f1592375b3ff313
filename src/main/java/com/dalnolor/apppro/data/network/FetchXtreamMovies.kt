/*
 * Downloads the VOD movie list from the get_vod_streams action on the IO dispatcher. It opens its
 * own HttpURLConnection and hands the response stream straight to parseXtreamMoviesStream instead
 * of reading the body into a string first. Null credentials, a non-200 status and any exception
 * all end in an empty list, so callers cannot tell an empty catalogue from a failure.
 */
package com.dalnolor.apppro.data.network

import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistParser.parseXtreamMoviesOnIo(playlist: Playlist): List<Channel> = withContext(Dispatchers.IO) {
    val baseUrl = playlist.url.removeSuffix("/")
    val username = playlist.username ?: return@withContext emptyList()
    val password = playlist.password ?: return@withContext emptyList()

    try {
        val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_vod_streams"
        // Credentials are left out of the log
        val logUrl = "$baseUrl/player_api.php?action=get_vod_streams"
        android.util.Log.d("PlaylistParser", "🎬 Requesting movies from: $logUrl")

        val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000  // 15s connection timeout
        // The read timeout applies to each blocking read, so 60 seconds limits a stall, not the
        // total download time of a large list.
        conn.readTimeout = 60000     // 60s read timeout
        conn.setRequestProperty("User-Agent", "FireIPTV/1.0")

        // Reading responseCode sends the request and waits for the status line; a network failure
        // throws here and becomes an empty list below.
        val responseCode = conn.responseCode
        android.util.Log.d("PlaylistParser", "🎬 Movies API HTTP Response: $responseCode for: $logUrl")

        if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
            android.util.Log.d("PlaylistParser", "🎬 Movies response content length: ${conn.contentLength} bytes")

            val movies = parseXtreamMoviesStream(conn.inputStream, playlist.id, baseUrl, username, password)
            android.util.Log.d("PlaylistParser", "🎬 Movies parsing completed: ${movies.size} movies found")
            return@withContext movies
        } else {
            android.util.Log.w("PlaylistParser", "🎬 Movies API returned HTTP $responseCode - no movies available")
            conn.disconnect()
            return@withContext emptyList()
        }

    } catch (e: Exception) {
        android.util.Log.e("PlaylistParser", "🎬 Movies loading failed: ${e.message}", e)
        android.util.Log.w("PlaylistParser", "🎬 Returning empty movies list due to error")
        return@withContext emptyList()
    }
}
