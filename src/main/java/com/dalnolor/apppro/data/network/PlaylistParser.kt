package com.dalnolor.apppro.data.network

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistParser {

    /**
     * Runs on the IO dispatcher. Returns true only when user_info and server_info are present and
     * the status is exactly "Active". Any failure ends in false rather than an exception.
     */
    suspend fun validateXtreamAuth(serverUrl: String, username: String, password: String): Boolean = withContext(Dispatchers.IO) {
        val url = "${serverUrl.removeSuffix("/")}/player_api.php?username=$username&password=$password"
        // URL con la password mascherata, usato solo nei log
        val safeUrl = url.replace("password=$password", "password=***")
        try {
            Log.d("PlaylistParser", "Validating auth: $safeUrl")
            val body = makeHttpRequest(url)
            val resp = Gson().fromJson(body, XtreamAuthResponse::class.java)
            // The status match is case-sensitive, so "active" counts as invalid.
            val isValid = resp.user_info != null && resp.user_info.status == "Active" && resp.server_info != null
            Log.d("PlaylistParser", "Auth valid: $isValid")
            isValid
        } catch (e: Exception) {
            Log.e("PlaylistParser", "Auth validation failed for $safeUrl: ${e.message}", e)
            // Riprova sulla porta 8080 se l'URL non la contiene già
            if (!url.contains(":8080")) {
                try {
                    val fallbackUrl = "${serverUrl.removeSuffix("/")}:8080/player_api.php?username=$username&password=$password"
                    val safeFallbackUrl = fallbackUrl.replace("password=$password", "password=***")
                    Log.d("PlaylistParser", "Trying alternative URL: $safeFallbackUrl")
                    val body = makeHttpRequest(fallbackUrl)
                    val resp = Gson().fromJson(body, XtreamAuthResponse::class.java)
                    val isValid = resp.user_info != null && resp.user_info.status == "Active" && resp.server_info != null
                    Log.d("PlaylistParser", "Alternative auth valid: $isValid")
                    // Returns the fallback verdict straight away, even when it is false, and skips
                    // the error classification below.
                    return@withContext isValid
                } catch (e2: Exception) {
                    Log.e("PlaylistParser", "Alternative auth also failed: ${e2.message}")
                }
            }
            
            // Log dettagliato dell'errore specifico
            when {
                e.message?.contains("Unable to resolve host") == true -> {
                    Log.e("PlaylistParser", "DNS Resolution Error: Cannot resolve hostname. Check server URL and internet connection.")
                }
                e.message?.contains("timeout") == true -> {
                    Log.e("PlaylistParser", "Connection Timeout: Server is not responding. Check server status.")
                }
                e.message?.contains("Connection refused") == true -> {
                    Log.e("PlaylistParser", "Connection Refused: Server rejected connection. Check server URL and port.")
                }
                else -> {
                    Log.e("PlaylistParser", "Auth error: ${e.message}")
                }
            }
            false
        }
    }

}
