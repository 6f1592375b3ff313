/*
 * Fetches series categories from the same player API as the live list, decoding them with Gson and
 * putting an "ALL" entry ahead of the provider's names.
 */
package com.dalnolor.apppro.data.network

import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalnolor.apppro.data.model.Playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistParser.getXtreamSeriesCategoriesOnIo(playlist: Playlist): List<String> = withContext(Dispatchers.IO) {
    val baseUrl = playlist.url.removeSuffix("/")
    // If either credential is null, the call ends with an empty list and no network access; the
    // catch below instead falls back to ["ALL"].
    val username = playlist.username ?: return@withContext emptyList()
    val password = playlist.password ?: return@withContext emptyList()
    
    try {
        val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series_categories"
        Log.d("PlaylistParser", "Requesting series categories...")
        val response = makeHttpRequest(url)
        Log.d("PlaylistParser", "Series categories response: ${response.length} chars")
        
        val categoriesData: List<PlaylistParser.XtreamCategory> = Gson().fromJson(response, object : TypeToken<List<PlaylistParser.XtreamCategory>>() {}.type)
        // Seeding with "ALL" keeps it first; names that are null or only whitespace are skipped,
        // so "Drama" and "  " give ["ALL", "Drama"].
        val result = mutableListOf("ALL")
        for (cat in categoriesData) {
            val cName = cat.category_name
            if (!cName.isNullOrBlank()) {
                result.add(cName)
            }
        }
        Log.d("PlaylistParser", "Loaded ${result.size} series categories: $result")
        result
    } catch (e: Exception) {
        Log.e("PlaylistParser", "Series categories error: ${e.message}")
        listOf("ALL")
    }
}
