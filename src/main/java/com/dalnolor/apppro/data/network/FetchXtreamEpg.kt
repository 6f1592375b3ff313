/*
 * Fetches the playlist's XMLTV guide on the IO dispatcher and hands the xmltv.php URL to
 * parseXmlTvStream, returning lists of programs keyed by string, or an empty map on any exception.
 */
package com.dalnolor.apppro.data.network

import com.dalnolor.apppro.data.model.EpgProgram
import com.dalnolor.apppro.data.model.Playlist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistParser.parseXtreamEpgOnIo(playlist: Playlist): Map<String, List<EpgProgram>> {
    return withContext(Dispatchers.IO) {
        try {
            val base = playlist.url.removeSuffix("/")
            val epgUrl = "$base/xmltv.php?username=${playlist.username}&password=${playlist.password}"
            // Credentials are left out of the log
            android.util.Log.d("PlaylistParser", "🗓️ Fetching EPG data from: $base/xmltv.php")
            parseXmlTvStream(epgUrl)
        } catch (e: Exception) {
            android.util.Log.e("PlaylistParser", "🗓️ Failed to parse EPG data", e)
            // Network and parse failures alike end here, so callers never see an exception.
            emptyMap()
        }
    }
}
