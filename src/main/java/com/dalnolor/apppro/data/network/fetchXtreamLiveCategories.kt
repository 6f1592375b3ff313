/*
 * Asks an Xtream-style player API for live categories on the IO dispatcher, decodes the JSON array
 * with Gson and returns the category names behind a leading "ALL" entry.
 */
package com.dalnolor.apppro.data.network

import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalnolor.apppro.data.model.Playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistParser.getXtreamLiveCategoriesOnIo(playlist: Playlist): List<String> = withContext(Dispatchers.IO) {
    val baseUrl = playlist.url.removeSuffix("/")
    // Missing credentials return an empty list without any request, whereas a failed request still
    // returns ["ALL"].
    val username = playlist.username ?: return@withContext emptyList()
    val password = playlist.password ?: return@withContext emptyList()
    
    try {
        val url = "$baseUrl/player_api.php?username=$username&password=$password&action=get_live_categories"
        Log.d("PlaylistParser", "Requesting live categories...")
        val response = makeHttpRequest(url)
        Log.d("PlaylistParser", "Live categories response: ${response.length} chars")
        
        val categoriesData: List<PlaylistParser.XtreamCategory> = Gson().fromJson(response, object : TypeToken<List<PlaylistParser.XtreamCategory>>() {}.type)
        // Blank or null names are dropped, so categories named "News", "" and null give ["ALL",
        // "News"].
        val result = mutableListOf("ALL")
        for (cat in categoriesData) {
            val cName = cat.category_name
            if (!cName.isNullOrBlank()) {
                result.add(cName)
            }
        }
        Log.d("PlaylistParser", "Loaded ${result.size} live categories: $result")
        result
    } catch (e: Exception) {
        Log.e("PlaylistParser", "Live categories error: ${e.message}")
        listOf("ALL")
    }
}
