/*
 * Loads live channels from the player_api.php endpoint on the IO dispatcher. It first requests the
 * live categories and builds an id-to-name map. It then requests the live streams and passes the
 * raw JSON, the map, the playlist id and the credentials to parseXtreamChannelsJson. A failure in
 * the category step is only logged, so channels still load without category names. Any later
 * failure yields an empty list.
 */
package com.dalnolor.apppro.data.network

import com.google.gson.Gson
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistParser.parseXtreamLiveChannelsOnIo(playlist: Playlist): List<Channel> = withContext(Dispatchers.IO) {
    val baseUrl = playlist.url.removeSuffix("/")
    // A missing username or password returns an empty list before any request is made.
    val username = playlist.username ?: return@withContext emptyList()
    val password = playlist.password ?: return@withContext emptyList()

    try {
        // Load category names FIRST
        val categoryMap = mutableMapOf<String, String>()
        try {
            val catUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_live_categories"
            val catJson = makeHttpRequest(catUrl)
            val categories = Gson().fromJson<List<PlaylistParser.XtreamCategory>>(catJson, LiveCategoryTypeToken().type)
            categories.forEach { cat ->
                if (cat.category_id != null && cat.category_name != null) {
                    categoryMap[cat.category_id] = cat.category_name
                }
            }
            android.util.Log.d("PlaylistParser", "Built category map with ${categoryMap.size} entries")
        } catch (e: Exception) {
            android.util.Log.w("PlaylistParser", "Failed to load category map: ${e.message}")
        }

        val liveUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_live_streams"
        android.util.Log.d("PlaylistParser", "Requesting live channels...")

        val response = makeHttpRequest(liveUrl)
        android.util.Log.d("PlaylistParser", "Live channels response: ${response.length} chars")

        parseXtreamChannelsJson(response, playlist.id, baseUrl, username, password, categoryMap)
    } catch (e: Exception) {
        android.util.Log.e("PlaylistParser", "Live channels error: ${e.message}")
        emptyList()
    }
}
