/*
 * Streams an XMLTV guide from a URL on the IO dispatcher and groups the programmes it keeps by
 * channel id. Each line containing a programme tag is handed to parseXmlTvProgram together with
 * the shared reader. Parsed programmes that fall inside the time window are added to the map,
 * while counters enforce the programme and channel caps. Whatever was gathered, even after an
 * error, is sorted by start time per channel and returned.
 */
package com.dalnolor.apppro.data.network

import android.util.Log

import com.dalnolor.apppro.data.model.EpgProgram

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Leser XMLTV-strømmen linje for linje for å spare minne, med tak på 5000 programmer og 200 kanaler.
// Filtrerer ut programmer som starter mer enn ett døgn før eller etter nå
suspend fun PlaylistParser.parseXmlTvStreamOnIo(epgUrl: String): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
    // The map and counters are declared outside the try block, so a partial parse survives an
    // exception.
    val allEpg = mutableMapOf<String, MutableList<EpgProgram>>()
    var totalPrograms = 0
    var listedChannels = 0
    val maxTotalPrograms = 5000
    val maxTotalChannels = 200
    
    try {
        val url = URL(epgUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.setRequestProperty("User-Agent", "FireIPTV/1.0")
        
        // contentLength is -1 when the server sends no length, which passes the size check, so
        // only declared sizes over 50 MB are refused.
        val contentLength = connection.contentLength
        // Hopper over filer større enn 50 MB
        val maxSize = 50 * 1024 * 1024
        if (contentLength > maxSize) {
            Log.w("PlaylistParser", "🗓️ EPG file too large: ${contentLength/1024/1024}MB, skipping")
            connection.disconnect()
            return@withContext emptyMap<String, List<EpgProgram>>()
        }
        Log.d("PlaylistParser", "🗓️ EPG file size: ${contentLength/1024}KB")
        
        connection.inputStream.use { stream ->
            val reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
            var line: String?
            val now = System.currentTimeMillis()
            // One day is 86,400,000 ms, which fits in an Int; a programme starting 25 hours before
            // now is dropped.
            val maxPast = now - (24 * 60 * 60 * 1000)
            val maxFuture = now + (24 * 60 * 60 * 1000)
            
            while (reader.readLine().also { line = it } != null) {
                // Reading stops once 5000 programmes are kept; past 200 channels, only new
                // channels are skipped.
                if (totalPrograms >= maxTotalPrograms) break
                
                if (line!!.contains("<programme")) {
                    // Because the reader is shared, any lines parseXmlTvProgram reads are not
                    // scanned again by this loop.
                    val program = parseXmlTvProgram(line!!, reader)
                    if (program != null && program.startTime >= maxPast && program.startTime <= maxFuture) {
                        val channelId = program.channelId
                        var programs = allEpg[channelId]
                        if (programs == null) {
                            // Such a programme is dropped and does not count toward totalPrograms.
                            if (listedChannels >= maxTotalChannels) continue
                            listedChannels++
                            programs = mutableListOf()
                            allEpg[channelId] = programs
                        }
                        programs.add(program)
                        totalPrograms++
                        if (totalPrograms % 100 == 0) {
                            Log.d("PlaylistParser", "🗓️ Parsed $totalPrograms programs for $listedChannels channels")
                        }
                    }
                }
            }
        }
        Log.d("PlaylistParser", "🗓️ EPG parsing complete: $totalPrograms programs for $listedChannels channels")
    } catch (e: Exception) {
        Log.e("PlaylistParser", "🗓️ Error parsing XMLTV stream", e)
    }
    
    // Each list holds programmes in the order they were read, so sorting is needed; lists with a
    // single entry are left as they are.
    allEpg.values.forEach { list ->
        if (list.size > 1) {
            list.sortBy { it.startTime }
        }
    }
    allEpg
}
