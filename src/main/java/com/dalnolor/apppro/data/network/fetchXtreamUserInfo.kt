package com.dalnolor.apppro.data.network

import android.util.Log

import com.dalnolor.apppro.data.model.Playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Genererer en egen tjener-url for å hente konto-detaljer
// Sender forespørselen til serveren og venter på svar
// Leser det viktige "user_info" delen av det returnerte dokumentet
// Feil? Vi skriver det ut og sender tomrom tilbake!
suspend fun PlaylistParser.getXtreamUserInfoOnIo(playlist: Playlist): JSONObject? = withContext(Dispatchers.IO) {
    val baseUrl = playlist.url.removeSuffix("/")
    // Missing credentials become empty strings, so a request is still sent.
    val username = playlist.username ?: ""
    val password = playlist.password ?: ""
    val url = "$baseUrl/player_api.php?username=$username&password=$password"
    
    try {
        // This log line leaves out the password.
        Log.d("PlaylistParser", "Getting user info: $baseUrl/player_api.php?username=$username")
        val response = makeHttpRequest(url)
        val jsonObject = JSONObject(response)
        // Null when the reply has no user_info object; a failed request or invalid JSON also ends
        // in null through the catch.
        jsonObject.optJSONObject("user_info")
    } catch (e: Exception) {
        Log.e("PlaylistParser", "Failed to get user info: ${e.message}", e)
        null
    }
}
