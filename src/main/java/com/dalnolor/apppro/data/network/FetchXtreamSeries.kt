/*
 * Fetches the series catalogue from the get_series action on the IO dispatcher and streams the
 * response body into parseXtreamSeriesStream. Unlike the live and movie loaders, it does not
 * swallow failures: a non-200 status is turned into an exception, and every exception is logged
 * and rethrown.
 */
package com.dalnolor.apppro.data.network

import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistParser.parseXtreamSeriesOnIo(playlist: Playlist): List<Channel> = withContext(Dispatchers.IO) {
    val baseUrl = playlist.url.removeSuffix("/")
    // Only missing credentials produce an empty list here; callers must catch exceptions for every
    // other failure.
    val username = playlist.username ?: return@withContext emptyList()
    val password = playlist.password ?: return@withContext emptyList()

    try {
        val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series"
        android.util.Log.d("PlaylistParser", "Requesting series...")

        // Use streaming for series
        val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        conn.setRequestProperty("User-Agent", "FireIPTV/1.0")

        val responseCode = conn.responseCode
        // Credentials are left out of the log
        android.util.Log.d("PlaylistParser", "HTTP $responseCode for: $baseUrl/player_api.php?action=get_series")

        if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            throw Exception("HTTP Error $responseCode")
        }

        return@withContext parseXtreamSeriesStream(conn.inputStream, playlist.id, baseUrl, username, password)

    } catch (e: Exception) {
        android.util.Log.e("PlaylistParser", "Series error: ${e.message}", e)
        throw e
    }
}
