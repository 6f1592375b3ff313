/*
 * Downloads the playlist's whole XMLTV guide on the IO dispatcher, parses it into a channel-keyed
 * map and returns just one channel's programmes.
 */
package com.dalnolor.apppro.data.network

import android.util.Log

import com.dalnolor.apppro.data.model.EpgProgram
import com.dalnolor.apppro.data.model.Playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistParser.getChannelEpgOnIo(playlist: Playlist, channelId: String): List<EpgProgram> = withContext(Dispatchers.IO) {
    try {
        val epgUrl = "${playlist.url.removeSuffix("/")}/xmltv.php?username=${playlist.username}&password=${playlist.password}"
        val xmlContent = makeHttpRequest(epgUrl)
        val allEpg = parseXmlTvData(xmlContent)
        // An unknown channel id gives an empty list, the same as any thrown error.
        allEpg[channelId] ?: emptyList()
    } catch (e: Exception) {
        Log.e("PlaylistParser", "🗓️ Failed to get channel EPG", e)
        emptyList()
    }
}
