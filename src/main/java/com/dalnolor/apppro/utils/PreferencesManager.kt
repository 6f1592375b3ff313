/*
 * Persists login credentials, a list of saved server playlists, a content cache flag and a
 * language choice in one private SharedPreferences file. Playlists are kept as a single JSON array
 * under one key, and every playlist method reads the whole list, changes it in memory and writes
 * it back. Activating a playlist also copies its server, username and password into the standalone
 * credential keys, so the credential getters return whichever playlist was last activated. Every
 * write goes through apply(), which queues the change asynchronously instead of confirming it.
 */
package com.dalnolor.apppro.utils

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager(context: Context) {
    
    companion object {
        private const val PREFS_NAME = "fire_iptv_prefs"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_PLAYLISTS = "saved_playlists"
        private const val KEY_ACTIVE_PLAYLIST = "active_playlist_id"
        private const val KEY_REMEMBER_LOGIN = "remember_login"
        private const val KEY_CONTENT_CACHE_VALID = "content_cache_valid"
        private const val KEY_LAST_CONTENT_UPDATE = "last_content_update"
        private const val KEY_LANGUAGE = "language"
    }
    
    data class XtreamPlaylist(
        val id: String,
        val name: String,
        val serverUrl: String,
        val username: String,
        val password: String,
        val isActive: Boolean = false,
        val lastConnected: Long = System.currentTimeMillis()
    )
    
    private val prefs: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * Also sets the remember-login flag to true; clearCredentials sets it back to false, and
     * shouldRememberLogin reads it.
     */
    fun saveCredentials(serverUrl: String, username: String, password: String) {
        prefs.edit()
            .putString(KEY_SERVER_URL, serverUrl)
            .putString(KEY_USERNAME, username)
            .putString(KEY_PASSWORD, password)
            .putBoolean(KEY_REMEMBER_LOGIN, true)
            .apply()
    }
    
    fun getSavedCredentials(): Triple<String?, String?, String?> {
        return Triple(
            prefs.getString(KEY_SERVER_URL, null),
            prefs.getString(KEY_USERNAME, null),
            prefs.getString(KEY_PASSWORD, null)
        )
    }
    
    /**
     * Empty strings count as missing, so a stored but empty username makes this false.
     */
    fun hasValidCredentials(): Boolean {
        val (serverUrl, username, password) = getSavedCredentials()
        return !serverUrl.isNullOrEmpty() && !username.isNullOrEmpty() && !password.isNullOrEmpty()
    }
    
    fun clearCredentials() {
        prefs.edit()
            .remove(KEY_SERVER_URL)
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .putBoolean(KEY_REMEMBER_LOGIN, false)
            .apply()
    }
    
    // ========== MULTIPLE PLAYLISTS SUPPORT ==========
    fun savePlaylist(playlist: XtreamPlaylist) {
        // Replace-by-id: any entry with the same id is dropped and the new one appended, so ids
        // stay unique and an updated playlist moves to the end of the list.
        val playlists = getSavedPlaylists().toMutableList()
        // Remove if already exists (update)
        playlists.removeAll { it.id == playlist.id }
        playlists.add(playlist)
        
        val playlistsJson = com.google.gson.Gson().toJson(playlists)
        prefs.edit().putString(KEY_PLAYLISTS, playlistsJson).apply()
    }
    
    fun getSavedPlaylists(): List<XtreamPlaylist> {
        val playlistsJson = prefs.getString(KEY_PLAYLISTS, null)
        // A missing key, malformed JSON or a JSON null all yield an empty list instead of an
        // error, so a corrupt value reads as no playlists.
        return if (playlistsJson != null) {
            try {
                // The TypeToken subclass keeps the List element type available at runtime, which
                // Gson needs to build XtreamPlaylist objects.
                val type = object : com.google.gson.reflect.TypeToken<List<XtreamPlaylist>>() {}.type
                com.google.gson.Gson().fromJson(playlistsJson, type) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }
    }
    
    fun removePlaylist(playlistId: String) {
        val playlists = getSavedPlaylists().toMutableList()
        playlists.removeAll { it.id == playlistId }
        
        val playlistsJson = com.google.gson.Gson().toJson(playlists)
        prefs.edit().putString(KEY_PLAYLISTS, playlistsJson).apply()
    }
    
    fun setActivePlaylist(playlistId: String) {
        // Clearing every flag first leaves at most one entry active. If no id matches, all entries
        // end inactive while the id is still stored, so getActivePlaylist then returns null.
        val playlists = getSavedPlaylists().toMutableList()
        // Deactivate all, then activate selected
        for (i in playlists.indices) {
            playlists[i] = playlists[i].copy(isActive = false)
        }
        for (i in playlists.indices) {
            if (playlists[i].id == playlistId) {
                playlists[i] = playlists[i].copy(isActive = true, lastConnected = System.currentTimeMillis())
                // Also save as current credentials
                saveCredentials(playlists[i].serverUrl, playlists[i].username, playlists[i].password)
                break
            }
        }
        
        val playlistsJson = com.google.gson.Gson().toJson(playlists)
        prefs.edit()
            .putString(KEY_PLAYLISTS, playlistsJson)
            .putString(KEY_ACTIVE_PLAYLIST, playlistId)
            .apply()
    }
    
    /**
     * When an id is stored, only an entry that matches it and is also flagged active counts. The
     * isActive scan runs only when no id was ever stored.
     */
    fun getActivePlaylist(): XtreamPlaylist? {
        val activeId = prefs.getString(KEY_ACTIVE_PLAYLIST, null)
        if (activeId != null) {
            return getSavedPlaylists().find { it.id == activeId && it.isActive }
        }
        return getSavedPlaylists().find { it.isActive }
    }
    
    fun hasAnyPlaylists(): Boolean {
        return getSavedPlaylists().isNotEmpty()
    }
    
    fun shouldRememberLogin(): Boolean {
        return prefs.getBoolean(KEY_REMEMBER_LOGIN, false)
    }
    
    // ========== CONTENT CACHE MANAGEMENT ==========
    fun markContentCacheValid() {
        prefs.edit()
            .putBoolean(KEY_CONTENT_CACHE_VALID, true)
            .putLong(KEY_LAST_CONTENT_UPDATE, System.currentTimeMillis())
            .apply()
    }
    
    fun isContentCacheValid(): Boolean {
        val isValid = prefs.getBoolean(KEY_CONTENT_CACHE_VALID, false)
        val lastUpdate = prefs.getLong(KEY_LAST_CONTENT_UPDATE, 0)
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, and the L suffix makes the product a Long. For
        // example, a cache marked valid eight days ago fails this check even though its flag is
        // still true. With no stored timestamp, lastUpdate is 0 and the elapsed time is huge.
        val oneWeekMs = 7 * 24 * 60 * 60 * 1000L
        return isValid && (System.currentTimeMillis() - lastUpdate) < oneWeekMs
    }
    
    fun invalidateContentCache() {
        // Only the flag is cleared and the timestamp stays, which is enough because
        // isContentCacheValid needs both to pass.
        prefs.edit().putBoolean(KEY_CONTENT_CACHE_VALID, false).apply()
    }
    
    // Get server URL
    fun getServerUrl(): String {
        // Returns an empty string when nothing is stored, unlike getSavedCredentials, which
        // returns null.
        return prefs.getString(KEY_SERVER_URL, "") ?: ""
    }
    
    // Get username
    fun getUsername(): String {
        return prefs.getString(KEY_USERNAME, "") ?: ""
    }
    
    // Get password
    fun getPassword(): String {
        return prefs.getString(KEY_PASSWORD, "") ?: ""
    }
    
    // ========== LANGUAGE SUPPORT ==========
    fun saveLanguage(language: String) {
        prefs.edit().putString(KEY_LANGUAGE, language).apply()
    }
    
    fun getLanguage(): String {
        // Falls back to "en" until a language is saved.
        return prefs.getString(KEY_LANGUAGE, "en") ?: "en"
    }
}
