/*
 * Fetches Xtream-style player API responses over HttpURLConnection and turns them into Channel
 * lists, and turns XMLTV guide text into EpgProgram lists grouped by channel id. The public
 * suspend entry points move to Dispatchers.IO and hand the work to helpers; the parsers take
 * either a whole JSON string or an InputStream that Gson's JsonReader reads one element at a time,
 * so large arrays never sit in memory as one tree. Stream URLs are built as
 * baseUrl/live|movie|series/username/password/id, with an extension where one applies. The movie
 * and series stream parsers first make their own category request to map category ids to names.
 * The class has no fields, so calls share no state, and most parsers log failures and return what
 * they built so far instead of throwing.
 */
package com.dalnolor.apppro.data.network

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.EpgProgram
import com.dalnolor.apppro.data.model.MovieInfo
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class PlaylistParser {

    /**
     * Only the XTREAM type yields channels, and only live ones; every other PlaylistType gives an
     * empty list, so movies and series must be loaded through their own methods.
     */
    suspend fun parsePlaylist(playlist: Playlist): List<Channel> {
        return when (playlist.type) {
            PlaylistType.XTREAM ->
                parseXtreamLiveChannels(playlist)

            else ->
                emptyList()
        }
    }

    /**
     * The helper it calls wraps itself in withContext(Dispatchers.IO) as well; nesting on the same
     * dispatcher does not move the work to another thread.
     */
    suspend fun validateXtreamAuth(
        serverUrl: String,
        username: String,
        password: String
    ): Boolean = withContext(Dispatchers.IO) {
        validateXtreamAuthOnIo(serverUrl, username, password)
    }

    /**
     * Credentials count as valid only when the body parses, user_info and server_info are both
     * present and status equals "Active" exactly. A parsed reply with any other status returns
     * false with no retry, because only an exception leads to the second attempt on port 8080.
     */
    private suspend fun validateXtreamAuthOnIo(serverUrl: String, username: String, password: String): Boolean = withContext(Dispatchers.IO) {
        val url = "${serverUrl.removeSuffix("/")}/player_api.php?username=$username&password=$password"
        // URL con la password mascherata, usato solo nei log
        val safeUrl = url.replace("password=$password", "password=***")
        try {
            Log.d("PlaylistParser", "Validating auth: $safeUrl")
            // Any status other than 200 makes makeHttpRequest throw an IOException, so HTTP errors
            // reach the catch below and trigger the port 8080 retry just as network errors do.
            val body = makeHttpRequest(url)
            val resp = Gson().fromJson(body, XtreamAuthResponse::class.java)
            // The status check is case-sensitive, so a server that answers "active" is treated as
            // invalid.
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
                    // Returns the retry's verdict straight from the withContext block, so a retry
                    // that completes, valid or not, skips the error classification below.
                    return@withContext isValid
                } catch (e2: Exception) {
                    Log.e("PlaylistParser", "Alternative auth also failed: ${e2.message}")
                }
            }
            
            // Log dettagliato dell'errore specifico
            when {
                // The classification looks only at the first exception's message, by
                // case-sensitive substring; a null message matches no branch and falls through to
                // the generic log.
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
            // Every failure path ends here with false, so network and parse errors never reach the
            // caller as exceptions.
            false
        }
    }

    // Simple host-only connectivity test - just check if domain responds
    private fun testHostConnectivity(baseUrl: String): Boolean {
        // Timeouts are in milliseconds, so an unreachable host takes up to about 10 s to connect
        // and another 10 s to read before false is returned.
        return try {
            val url = URL(baseUrl)

            // Test if the host/domain responds (ignore HTTP status codes)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 10000 // 10 seconds
            connection.readTimeout = 10000
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "FireIPTV/1.0")

            connection.connect()
            val responseCode = connection.responseCode
            // Only the status line is needed, so the connection is closed without reading the
            // body.
            connection.disconnect()

            // Domain is reachable if it responds with any status code
            // (404, 401, 403 are all fine - means host exists and responds)
            Log.d("PlaylistParser", "Host connectivity test: $baseUrl returned $responseCode")
            // The status decides the result: 200, 302 or 404 give true, while a 5xx answer gives
            // false even though the host replied.
            responseCode in 200..499 // Any response means host is reachable
        } catch (e: Exception) {
            Log.e("PlaylistParser", "Host connectivity test failed: ${e.message}")
            false
        }
    }

    /**
     * This and the wrappers below only switch to Dispatchers.IO and delegate, so callers may
     * invoke them from the main thread.
     */
    suspend fun getXtreamLiveCategories(playlist: Playlist): List<String> = withContext(Dispatchers.IO) {
        getXtreamLiveCategoriesOnIo(playlist)
    }

    suspend fun parseXtreamLiveChannels(playlist: Playlist): List<Channel> = withContext(Dispatchers.IO) {
        parseXtreamLiveChannelsOnIo(playlist)
    }

    suspend fun parseXtreamMovies(playlist: Playlist): List<Channel> = withContext(Dispatchers.IO) {
        parseXtreamMoviesOnIo(playlist)
    }

    suspend fun getXtreamSeriesCategories(playlist: Playlist): List<String> = withContext(Dispatchers.IO) {
        getXtreamSeriesCategoriesOnIo(playlist)
    }

    suspend fun parseXtreamSeries(playlist: Playlist): List<Channel> = withContext(Dispatchers.IO) {
        parseXtreamSeriesOnIo(playlist)
    }

    suspend fun getXtreamUserInfo(playlist: Playlist): JSONObject? = withContext(Dispatchers.IO) {
        getXtreamUserInfoOnIo(playlist)
    }

    /**
     * This overload takes a Playlist. The overload further down that takes baseUrl and credentials
     * has no withContext, so its HTTP call runs on whatever dispatcher calls it.
     */
    suspend fun parseXtreamSeriesEpisodes(playlist: Playlist, seriesId: String): List<Channel> = withContext(Dispatchers.IO) {
        parseXtreamSeriesEpisodesOnIo(playlist, seriesId)
    }

    // Streaming series info parser
    internal fun parseSeriesInfoResponse(
        inputStream: InputStream,
        playlistId: Long,
        baseUrl: String,
        username: String,
        password: String,
        seriesId: String
    ): List<Channel> {
        // Reads a get_series_info response as a stream and turns each episode into a Channel whose
        // id is the bare episode id. Only the "episodes" key is walked; every other top-level key
        // is skipped without being parsed.
        val channels = mutableListOf<Channel>()

        try {
            val reader = JsonReader(InputStreamReader(inputStream, "UTF-8"))
            val gson = Gson()

            // The top-level value must be an object; an array or plain text throws here and ends
            // in the outer catch with an empty list.
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // "episodes" is expected to map season keys (strings such as "1") to arrays of
                // episode objects.
                if (name == "episodes") {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val seasonNum = reader.nextName()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            try {
                                // Each fromJson call consumes exactly one array element, so the
                                // loop advances one episode at a time.
                                val episode = gson.fromJson<XtreamEpisode>(reader, XtreamEpisode::class.java)
                                if (episode?.id != null) {
                                    val title = episode.title ?: "Episode ${episode.episode_num}"
                                    val episodeNum = episode.episode_num ?: "1"
                                    // With season "2", episode_num "5" and no title, this gives
                                    // "S2E5 - Episode 5"; with no container_extension the URL
                                    // below ends in ".mp4".
                                    val fullTitle = "S${seasonNum}E${episodeNum} - $title"
                                    val streamUrl = "$baseUrl/series/$username/$password/${episode.id}.${episode.container_extension ?: "mp4"}"

                                    channels.add(
                                        Channel(
                                            id = episode.id,
                                            name = fullTitle,
                                            url = streamUrl,
                                            logo = episode.info?.movie_image,
                                            category = "Episode",
                                            playlistId = playlistId,
                                            isLive = false
                                        )
                                    )
                                }
                            } catch (e: Exception) {
                                Log.w("PlaylistParser", "Error parsing episode: ${e.message}")
                                // Skipping the value lets the loop continue with the next episode
                                // after one element fails to map.
                                reader.skipValue()
                            }
                        }
                        reader.endArray()
                    }
                    reader.endObject()
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()

        } catch (e: Exception) {
            // Structural errors, such as a truncated stream, end parsing here, and the episodes
            // gathered so far are still returned.
            Log.e("PlaylistParser", "Error parsing series info: ${e.message}")
        } finally {
            // The stream the caller passed in is always closed here, so the caller must not read
            // from it again.
            inputStream.close()
        }

        return channels
    }

    // Private parsing methods - loads all series regardless of count
    private fun parseXtreamSeriesJson(
        json: String,
        playlistId: Long,
        baseUrl: String,
        username: String,
        password: String
    ): List<Channel> {
        // Parses a whole series array held in one string and repairs a cut-off ending before Gson
        // sees it.
        val channels = mutableListOf<Channel>()
        try {
            Log.d("PlaylistParser", "Parsing series JSON...")

            // For large datasets, try to parse the whole array, but with fallback for truncation
            val cleanJson = if (json.endsWith("]")) {
                json
            } else {
                // JSON is truncated, try to fix it by finding last complete object
                val lastCompleteObject = json.lastIndexOf("}", json.length - 1)
                // Keeps everything up to the last '}' and closes the array, e.g.
                // "[{\"a\":1},{\"a\":2" becomes "[{\"a\":1}]". With no '}' after the first
                // character, the input is treated as an empty array.
                if (lastCompleteObject > 0) {
                    json.substring(0, lastCompleteObject + 1) + "]"
                } else {
                    "[]" // If we can't find any complete objects, return empty array
                }
            }

            // The TypeToken subclass keeps the List<XtreamSeries> element type, which generic
            // erasure would otherwise lose, so Gson builds XtreamSeries objects rather than maps.
            val seriesList: List<XtreamSeries> =
                Gson().fromJson<List<XtreamSeries>>(cleanJson, object : com.google.gson.reflect.TypeToken<List<XtreamSeries>>() {}.type)

            Log.d("PlaylistParser", "Parsed ${seriesList.size} series (may be partial)")
            Log.d("PlaylistParser", "Parsed ${seriesList.size} series - loading all without limits")

            // Load all series without any limits
            for (series in seriesList) {
                val name = series.name ?: "Series ${series.series_id}"
                val streamUrl = "$baseUrl/series/$username/$password/${series.series_id}"

                channels.add(
                    Channel(
                        id = series.series_id.toString(),
                        name = name,
                        url = streamUrl,
                        logo = series.cover,
                        category = series.category_name ?: "Series",
                        playlistId = playlistId,
                        isLive = false
                    )
                )
            }
        } catch (e: Exception) {
            // Gson parses the whole array before the loop starts, so a parse failure here returns
            // an empty list rather than a partial one.
            Log.e("PlaylistParser", "Series JSON parsing failed", e)
        }
        return channels
    }

    private fun parseXtreamEpisodesJson(
        json: String,
        playlistId: Long,
        baseUrl: String,
        username: String,
        password: String,
        seriesId: String
    ): List<Channel> {
        // Builds episode Channels from a whole get_series_info string. Unlike
        // parseSeriesInfoResponse, the id is prefixed with the series id: series "42" and episode
        // "7" give "42_7". Names take the form "Pilot (S1E3)".
        val channels = mutableListOf<Channel>()
        try {
            Log.d("PlaylistParser", "Parsing episodes JSON for series $seriesId...")
            // Gson maps the "episodes" object onto Map<String, List<XtreamEpisode>>, keyed by the
            // season key.
            val seriesInfo = Gson().fromJson(json, XtreamSeriesInfo::class.java)

            // A missing "episodes" key leaves the map null, and the method returns no channels.
            seriesInfo.episodes?.forEach { (seasonNum, episodes) ->
                episodes.forEach { episode ->
                    val title = episode.title ?: "Episode ${episode.episode_num}"
                    val fullTitle = "$title (S${seasonNum}E${episode.episode_num})"
                    val streamUrl = "$baseUrl/series/$username/$password/${episode.id}.${episode.container_extension ?: "mp4"}"

                    channels.add(
                        Channel(
                            id = "${seriesId}_${episode.id}",
                            name = fullTitle,
                            url = streamUrl,
                            logo = episode.info?.movie_image,
                            category = "Episode",
                            playlistId = playlistId,
                            isLive = false
                        )
                    )
                }
            }

            Log.d("PlaylistParser", "Parsed ${channels.size} episodes for series $seriesId")
        } catch (e: Exception) {
            Log.e("PlaylistParser", "Episodes JSON parsing failed", e)
        }
        return channels
    }

    /**
     * Make HTTP GET request using HttpURLConnection
     */
    internal fun makeHttpRequest(url: String): String {
        // Reads the whole body into one String, with no size limit. It is used for small replies
        // such as auth, category and info requests.
        val connection = URL(url).openConnection() as HttpURLConnection

        try {
            // Configure connection
            connection.apply {
                // Connect may take 15 s and each read may wait up to 20 s; a timeout surfaces as
                // an exception from the responseCode or read calls.
                connectTimeout = 15000
                readTimeout = 20000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) FireIPTV/1.0")
                setRequestProperty("Accept", "application/json, text/plain, */*")
                // Asks the server to close the connection after this response; together with
                // disconnect() in finally, no connection is reused between calls.
                setRequestProperty("Connection", "close")
                setRequestProperty("Cache-Control", "no-cache")
                doInput = true
                useCaches = false
            }

            // Reading responseCode is what opens the connection and sends the request.
            val responseCode = connection.responseCode
            // The log masks everything from "password=" up to the next '&' or the end of the URL.
            Log.d("PlaylistParser", "HTTP Response: $responseCode for ${url.replace(Regex("password=[^&]*"), "password=***")}")

            // Only exactly 200 counts as success; 204 or 206 take the error branch and throw.
            return if (responseCode == HttpURLConnection.HTTP_OK) {
                // Read response
                connection.inputStream.bufferedReader().use { reader ->
                    reader.readText()
                }
            } else {
                // errorStream can be null when the server sends no error body, so the message
                // falls back to the bare status.
                val errorStream = connection.errorStream
                val errorBody = if (errorStream != null) {
                    errorStream.bufferedReader().use { it.readText() }
                } else {
                    "HTTP $responseCode"
                }
                Log.e("PlaylistParser", "HTTP Error: $errorBody")
                // Callers see a message such as "HTTP 404: <body>". validateXtreamAuthOnIo catches
                // it and tries port 8080, while the info methods return null or an empty list.
                throw IOException("HTTP $responseCode: $errorBody")
            }
        } finally {
            // Runs on both the success and the error path, after the body has been read.
            connection.disconnect()
        }
    }

    /**
     * Read streamed response with memory optimization and size limits
     */
    private fun readStreamedResponse(connection: HttpURLConnection, maxBytes: Long): String {
        // Reads the body in chunks of up to 8192 chars and stops before appending the chunk that
        // would pass maxBytes. The byte count is estimated as two bytes per char.
        val result = StringBuilder()
        var totalBytesRead = 0L
        val buffer = CharArray(8192) // 8KB buffer for large responses

        connection.inputStream.bufferedReader().use { reader ->
            var bytesRead: Int
            while (reader.read(buffer).also { bytesRead = it } != -1) {
                // Worked example: with maxBytes = 20000 and full reads, the first chunk counts
                // 16384 and is appended; the second brings the total to 32768 and stops the loop,
                // so 8192 chars are returned.
                totalBytesRead += bytesRead * 2 // Approximate bytes (2 bytes per char for UTF-16)

                // Stop before appending the chunk that exceeds the limit
                if (totalBytesRead > maxBytes) {
                    Log.w("PlaylistParser", "Response too large, truncating at ${totalBytesRead / 1024 / 1024}MB")
                    break
                }
                result.append(buffer, 0, bytesRead)
            }
        }

        // Integer division by 1024 twice means anything under 1 MB is logged as 0MB.
        Log.d("PlaylistParser", "Read ${result.length} characters (${totalBytesRead / 1024 / 1024}MB)")
        return result.toString()
    }

    /**
     * Make streamed HTTP request with memory optimization and size limits
     */
    private fun makeStreamedHttpRequest(url: String, maxSizeBytes: Long = 200L * 1024 * 1024): String {
        // Reads up to maxSizeBytes chars (200 MiB by default). Here one char counts as one byte,
        // and the last chunk is cut exactly at the limit instead of being dropped.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        connection.setRequestProperty("User-Agent", "FireIPTV/1.0")

        val responseCode = connection.responseCode
        Log.d("PlaylistParser", "HTTP $responseCode for: ${url.replace(Regex("password=[^&]*"), "password=***")}")

        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Check content length if available
            val contentLength = connection.contentLengthLong
            // contentLengthLong is -1 when the server sends no Content-Length, and that value is
            // only logged, never used to stop the read.
            Log.d("PlaylistParser", "Response size: ${contentLength / 1024 / 1024}MB")

            if (contentLength > maxSizeBytes) {
                Log.w("PlaylistParser", "Response too large (${contentLength / 1024 / 1024}MB), truncating to ${maxSizeBytes / 1024 / 1024}MB")
            }

            // Stream the response with memory management
            val result = StringBuilder()
            val buffer = CharArray(8192) // 8KB buffer
            var totalBytesRead = 0L

            connection.inputStream.bufferedReader().use { reader ->
                while (totalBytesRead < maxSizeBytes) {
                    val bytesRead = reader.read(buffer)
                    if (bytesRead == -1) break
                    // Caps the chunk at the room left: with maxSizeBytes = 10000, after a first
                    // read of 8192, a second read of 8192 appends only 1808. That brings the total
                    // to 10000 and the break below ends the loop.
                    val bytesToAppend = minOf(bytesRead, (maxSizeBytes - totalBytesRead).toInt())
                    result.append(buffer, 0, bytesToAppend)
                    totalBytesRead += bytesToAppend

                    if (bytesToAppend < bytesRead) {
                        // We hit the size limit
                        break
                    }
                }
            }

            return result.toString()
        } else {
            // Unlike makeHttpRequest, a non-200 status throws a plain Exception with no response
            // body.
            throw Exception("HTTP Error $responseCode")
        }
    }

    /**
     * Get detailed movie information
     */
    suspend fun getMovieInfo(baseUrl: String, username: String, password: String, vodId: String): MovieInfo? {
        // There is no withContext here, so the blocking request runs on the caller's dispatcher.
        // HTTP and JSON errors both give null. vodId is placed into the query as given.
        return try {
            val infoUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_vod_info&vod_id=$vodId"
            val json = makeHttpRequest(infoUrl)
            Gson().fromJson(json, MovieInfo::class.java)
        } catch (e: Exception) {
            Log.e("PlaylistParser", "Error getting movie info for $vodId: ${e.message}")
            null
        }
    }

    /**
     * Get detailed series information
     */
    suspend fun getSeriesInfo(baseUrl: String, username: String, password: String, seriesId: String): MovieInfo? {
        // The reply is mapped onto MovieInfo as well; Gson fills only the fields whose names match
        // keys in the get_series_info JSON and ignores the rest.
        return try {
            val infoUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series_info&series_id=$seriesId"
            val json = makeHttpRequest(infoUrl)
            Gson().fromJson(json, MovieInfo::class.java)
        } catch (e: Exception) {
            Log.e("PlaylistParser", "Error getting series info for $seriesId: ${e.message}")
            null
        }
    }

    /**
     * Parse series episodes separately from series list
     */
    suspend fun parseXtreamSeriesEpisodes(baseUrl: String, username: String, password: String, seriesId: String): List<Channel> {
        // Works on a Gson JsonObject tree rather than data classes. Channels get category "Season
        // <key>", playlistId 0 and a bare episode id. Any exception, such as a season value that
        // is not an array, discards every episode and returns an empty list.
        return try {
            // Get series info
            val seriesInfoUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series_info&series_id=$seriesId"
            val seriesJson = makeHttpRequest(seriesInfoUrl)
            val seriesInfo = Gson().fromJson(seriesJson, JsonObject::class.java)

            val episodes = mutableListOf<Channel>()

            // Parse episodes from series info
            if (seriesInfo.has("episodes")) {
                val episodesObj = seriesInfo.getAsJsonObject("episodes")
                // Each entry is one season; its key is used as the season label and its value must
                // be a JSON array.
                episodesObj.entrySet().forEach { (seasonNum, seasonData) ->
                    seasonData.asJsonArray.forEach { episodeElement ->
                        val episode = episodeElement.asJsonObject
                        val episodeInfo = episode.get("info")?.asJsonObject

                        // The duration comes from the episode's info block when present; otherwise
                        // it is derived from the id, so the same id always shows the same value.
                        episodes.add(Channel(
                            id = episode.get("id")?.asString ?: "",
                            name = episode.get("title")?.asString ?: "Episode",
                            url = "$baseUrl/series/$username/$password/${episode.get("id")?.asString ?: ""}.${episode.get("container_extension")?.asString ?: "mp4"}",
                            logo = episodeInfo?.get("movie_image")?.asString,
                            category = "Season $seasonNum",
                            playlistId = 0L,
                            isLive = false,
                            // Fall back to a generated duration when none is given
                            duration = episodeInfo?.get("duration")?.asString ?: generateUniqueEpisodeDuration(episode.get("id")?.asString ?: "")
                        ))
                    }
                }
            }

            episodes
        } catch (e: Exception) {
            Log.e("PlaylistParser", "Error parsing series episodes for $seriesId: ${e.message}")
            emptyList()
        }
    }

    // Derive a stable episode duration (20-60 minutes) from the episode id
    private fun generateUniqueEpisodeDuration(episodeId: String): String {
        // String.hashCode is fixed by the Java specification, so a given id yields the same
        // duration on every run and device.
        val hash = episodeId.hashCode().let { kotlin.math.abs(it) }

        // Worked example: hash 12345 gives 12345 % 41 = 4, so 24 minutes, and (12345 / 100) % 60 =
        // 3 seconds, formatted as "00:24:03". The hour part is always 00.
        val baseMinutes = 20 + (hash % 41) // 20-60 minutes
        val seconds = (hash / 100) % 60 // 0-59 seconds

        return String.format("%02d:%02d:%02d", 0, baseMinutes, seconds)
    }

    // Streaming movies parser for large datasets
    internal fun parseXtreamMoviesStream(
        inputStream: InputStream,
        playlistId: Long,
        baseUrl: String,
        username: String,
        password: String
    ): List<Channel> {
        // Before reading the stream this makes its own blocking category request, so it must run
        // off the main thread. If that request fails the map stays empty and every movie gets
        // "Category <id>".
        val channels = mutableListOf<Channel>()

        // Load category mappings first
        val categoryIdToNameMap = mutableMapOf<String, String>()
        try {
            val categoryUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_vod_categories"
            // Entries with a null id or name are left out of the map, so movies in those
            // categories also get the "Category <id>" fallback.
            val categoryJson = makeHttpRequest(categoryUrl)
            val categoryList = Gson().fromJson<List<XtreamCategory>>(categoryJson, object : com.google.gson.reflect.TypeToken<List<XtreamCategory>>() {}.type)
            categoryList.forEach { category ->
                if (category.category_id != null && category.category_name != null) {
                    categoryIdToNameMap[category.category_id] = category.category_name
                }
            }
            Log.d("PlaylistParser", "Built movie category map with ${categoryIdToNameMap.size} entries")
        } catch (e: Exception) {
            Log.w("PlaylistParser", "Failed to load movie category map: ${e.message}")
        }

        return try {
            val reader = JsonReader(InputStreamReader(inputStream, "UTF-8"))
            val gson = Gson()

            // Log a preview of the response
            if (inputStream.markSupported()) {
                inputStream.mark(10)
                val buffer = ByteArray(10)
                val bytesRead = inputStream.read(buffer)
                Log.d("PlaylistParser", "🎬 Movies response preview: '${String(buffer, 0, bytesRead)}'")
                inputStream.reset()
            }

            var count = 0

            // Handle as array
            reader.beginArray()
            Log.d("PlaylistParser", "🎬 Starting to parse movies array...")

            while (reader.hasNext()) {
                try {
                    val movie = gson.fromJson<XtreamMovie>(reader, XtreamMovie::class.java)
                    if (movie != null) {
                        val name = movie.name ?: "Movie ${movie.stream_id}"
                        val streamUrl = "$baseUrl/movie/$username/$password/${movie.stream_id}.${movie.container_extension ?: "mp4"}"

                        // Use category mapping when the movie has a category id
                        val categoryName = if (movie.category_id != null) {
                            // Worked example: category_id "12" in the map as "Action" gives
                            // "Action"; an id missing from the map gives "Category 12"; no id at
                            // all gives "Movies".
                            categoryIdToNameMap[movie.category_id] ?: "Category ${movie.category_id}"
                        } else {
                            "Movies"
                        }

                        channels.add(
                            Channel(
                                id = movie.stream_id.toString(),
                                name = name,
                                url = streamUrl,
                                logo = movie.stream_icon,
                                category = categoryName, // Mapped category name
                                playlistId = playlistId,
                                isLive = false
                            )
                        )
                        count++

                        if (count % 1000 == 0) {
                            Log.d("PlaylistParser", "Parsed $count movies so far...")
                        }

                    }
                } catch (e: Exception) {
                    Log.w("PlaylistParser", "Error parsing movie: ${e.message}")
                    reader.skipValue()
                }
            }
            reader.endArray()

            Log.d("PlaylistParser", "Parsed $count movies total")
            channels

        } catch (e: Exception) {
            Log.e("PlaylistParser", "Error streaming movies: ${e.message}")
            // Unlike the series stream parser, this one rethrows, so callers must handle failures
            // and get no partial list.
            throw e
        } finally {
            // The caller's stream is closed here on every path, including the rethrow.
            inputStream.close()
        }
    }

    // Streaming series parser with detailed logging and error recovery
    internal fun parseXtreamSeriesStream(
        inputStream: InputStream,
        playlistId: Long,
        baseUrl: String,
        username: String,
        password: String
    ): List<Channel> {
        // Like the movie stream parser, it first fetches category names with a blocking request.
        // It then reads the series array element by element, with several recovery steps, and
        // returns the partial list instead of throwing.
        val channels = mutableListOf<Channel>()

        // Load category mappings first
        val categoryIdToNameMap = mutableMapOf<String, String>()
        try {
            val categoryUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series_categories"
            Log.d("PlaylistParser", "Fetching series categories from: ${categoryUrl.replace(Regex("password=[^&]*"), "password=***")}")
            val categoryJson = makeHttpRequest(categoryUrl)
            Log.d("PlaylistParser", "Categories response length: ${categoryJson.length} characters")

            val categoryList = Gson().fromJson<List<XtreamCategory>>(categoryJson, object : com.google.gson.reflect.TypeToken<List<XtreamCategory>>() {}.type)
            categoryList.forEach { category ->
                if (category.category_id != null && category.category_name != null) {
                    categoryIdToNameMap[category.category_id] = category.category_name
                    Log.v("PlaylistParser", "Category mapping: ${category.category_id} -> ${category.category_name}")
                }
            }
            Log.d("PlaylistParser", "✅ Loaded ${categoryIdToNameMap.size} series category mappings")
        } catch (e: Exception) {
            Log.e("PlaylistParser", "❌ Failed to load series categories: ${e.message}")
            // Continue without category mapping - series will get "Series" category
        }

        return try {
            val reader = JsonReader(InputStreamReader(inputStream, "UTF-8"))
            // Lenient mode lets the reader accept input that strict JSON parsing would reject,
            // such as unquoted names or single-quoted strings.
            reader.isLenient = true // More lenient JSON parsing for malformed data
            val gson = Gson()

            // A top-level object or primitive returns an empty list with no exception; the finally
            // block still closes the stream.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                Log.w("PlaylistParser", "Series response is not an array, skipping")
                return channels
            }

            reader.beginArray()
            var count = 0

            while (reader.hasNext()) {
                try {
                    // Check if we can peek at the next token
                    val nextToken = reader.peek()
                    // Null and non-object entries are consumed and skipped so they do not stop the
                    // loop or reach Gson.
                    if (nextToken == JsonToken.NULL) {
                        reader.nextNull()
                        continue
                    } else if (nextToken != JsonToken.BEGIN_OBJECT) {
                        Log.w("PlaylistParser", "Skipping non-object entry in series array")
                        reader.skipValue()
                        continue
                    }

                    val series = gson.fromJson<XtreamSeries>(reader, XtreamSeries::class.java)
                    // Entries without series_id are dropped, and count only grows for entries that
                    // are added.
                    if (series != null && series.series_id != null) {
                        val name = series.name ?: "Series ${series.series_id}"
                        val streamUrl = "$baseUrl/series/$username/$password/${series.series_id}"

                        // Use category mapping instead of series.category_name
                        val categoryName = if (series.category_id != null) {
                            categoryIdToNameMap[series.category_id] ?: "Series"
                        } else {
                            "Series"
                        }

                        channels.add(
                            Channel(
                                id = series.series_id.toString(),
                                name = name,
                                url = streamUrl,
                                logo = series.cover,
                                category = categoryName, // Mapped category name
                                playlistId = playlistId,
                                isLive = false
                            )
                        )
                        count++

                        if (count % 500 == 0) {
                            Log.d("PlaylistParser", "Parsed $count series so far...")
                        }

                        // Log progress when processing an extremely large dataset
                        if (count >= 50000) {
                            Log.w("PlaylistParser", "Processing very large dataset: $count series so far...")
                        }
                    }
                } catch (e: Exception) {
                    Log.w("PlaylistParser", "Error parsing series entry: ${e.message}")

                    // Try to recover by skipping just this malformed entry
                    try {
                        // First recovery step: skip the value at the reader's current position
                        // after a failed mapping.
                        reader.skipValue()
                    } catch (skipError: Exception) {
                        Log.w("PlaylistParser", "Error skipping malformed entry: ${skipError.message}")
                        // If we can't skip properly, try reading the next token
                        try {
                            // Second step: drain one object or array level by hand. If this also
                            // throws, the loop breaks and the series gathered so far are kept.
                            when (reader.peek()) {
                                JsonToken.BEGIN_OBJECT -> {
                                    reader.beginObject()
                                    while (reader.hasNext()) {
                                        reader.skipValue()
                                    }
                                    reader.endObject()
                                }
                                JsonToken.BEGIN_ARRAY -> {
                                    reader.beginArray()
                                    while (reader.hasNext()) {
                                        reader.skipValue()
                                    }
                                    reader.endArray()
                                }
                                else -> reader.skipValue()
                            }
                        } catch (finalError: Exception) {
                            Log.e("PlaylistParser", "Failed to recover from malformed JSON: ${finalError.message}")
                            break
                        }
                    }
                }
            }

            // End the array, tolerating truncated JSON
            try {
                // A truncated stream has no closing ']', so a failure here is logged and the
                // collected series are still returned.
                reader.endArray()
            } catch (endError: Exception) {
                Log.w("PlaylistParser", "Could not properly end array, JSON may be truncated: ${endError.message}")
                // Continue anyway - we might have gotten most/all the data
            }

            Log.d("PlaylistParser", "=== SERIES PARSING COMPLETE ===")
            Log.d("PlaylistParser", "Total series parsed: $count")
            Log.d("PlaylistParser", "Series objects created: ${channels.size}")

            if (count != channels.size) {
                Log.w("PlaylistParser", "WARNING: Parsed $count entries but only ${channels.size} series objects created!")
            }

            // Log category breakdown
            val categoryBreakdown = channels.groupBy { it.category }.mapValues { it.value.size }
            Log.d("PlaylistParser", "Series by category: $categoryBreakdown")

            if (channels.size < 100) {
                Log.w("PlaylistParser", "WARNING: Only ${channels.size} series loaded - this seems low for an IPTV service")
            } else {
                Log.d("PlaylistParser", "✅ Successfully loaded ${channels.size} series")
            }

            channels

        } catch (e: Exception) {
            // Any error outside the per-entry handling, such as a failure in peek or beginArray,
            // still returns what was gathered.
            Log.e("PlaylistParser", "Error streaming series: ${e.message}")
            Log.w("PlaylistParser", "Returning ${channels.size} series despite errors")
            channels
        } finally {
            try {
                // Closing is wrapped so that a close failure cannot replace the list being
                // returned.
                inputStream.close()
            } catch (closeError: Exception) {
                Log.w("PlaylistParser", "Error closing input stream: ${closeError.message}")
            }
        }
    }

    // Data classes for parsing
    data class XtreamAuthResponse(
        val user_info: UserInfo?,
        val server_info: ServerInfo?
    )

    /**
     * Only status is checked by the auth code, against "Active"; the fields are nullable because
     * Gson leaves missing keys as null.
     */
    data class UserInfo(
        val username: String?,
        val status: String?,
        val exp_date: String?,
        val is_trial: String?
    )

    data class ServerInfo(
        val url: String?,
        val port: String?
    )

    /**
     * Both id and name must be non-null for an entry to enter a category map.
     */
    data class XtreamCategory(
        val category_id: String?,
        val category_name: String?,
        val parent_id: Int?
    )

    /**
     * stream_id is a non-null Int. Gson fills data classes without running Kotlin's null checks,
     * so a missing stream_id key leaves 0 instead of failing.
     */
    data class XtreamChannel(
        val num: Int?,
        val name: String?,
        val stream_id: Int,
        val stream_type: String?,
        val category_id: String?,
        val category_name: String?,
        val stream_icon: String?
    )

    data class XtreamMovie(
        val stream_id: Int,
        val name: String?,
        val stream_type: String?,
        val category_id: String?,
        val category_name: String?,
        val stream_icon: String?,
        val container_extension: String?
    )

    /**
     * series_id is nullable; the stream parser drops entries where it is null.
     */
    data class XtreamSeries(
        val series_id: Int?, // Handle potentially null series_id from API
        val name: String?,
        val cover: String?,
        val plot: String?,
        val cast: String?,
        val director: String?,
        val genre: String?,
        val releaseDate: String?,
        val last_modified: String?,
        val rating: String?,
        val rating_5based: Double?,
        val backdrop_path: List<String>?,
        val youtube_trailer: String?,
        val episode_run_time: String?,
        val category_id: String?,
        val category_name: String?
    )

    /**
     * episodes maps a season key to that season's episode list, which is the shape
     * parseXtreamEpisodesJson walks.
     */
    data class XtreamSeriesInfo(
        val seasons: List<XtreamSeason>?,
        val info: XtreamSeriesDetails?,
        val episodes: Map<String, List<XtreamEpisode>>?
    )

    data class XtreamSeason(
        val season_number: Int,
        val name: String?,
        val episode_count: Int?
    )

    data class XtreamSeriesDetails(
        val name: String?,
        val cover: String?,
        val plot: String?,
        val cast: String?,
        val director: String?,
        val genre: String?,
        val releaseDate: String?,
        val rating: String?,
        val backdrop_path: List<String>?
    )

    /**
     * id and episode_num are Strings, and are used as given in URLs and titles.
     */
    data class XtreamEpisode(
        val id: String?,
        val episode_num: String?,
        val title: String?,
        val container_extension: String?,
        val info: XtreamEpisodeInfo?
    )

    /**
     * Of these fields, the shown parsers read only movie_image, which becomes the channel logo.
     */
    data class XtreamEpisodeInfo(
        val movie_image: String?,
        val plot: String?,
        val cast: String?,
        val director: String?,
        val genre: String?,
        val releasedate: String?,
        val rating: String?
    )

    /**
     * Parse XTREAM channels from JSON string
     */
    internal fun parseXtreamChannelsJson(
        json: String,
        playlistId: Long,
        baseUrl: String,
        username: String,
        password: String,
        categoryMap: Map<String, String> = emptyMap()
    ): List<Channel> {
        // Parses the whole live-channel array at once. Every URL ends in ".ts", and a parse
        // failure returns an empty list.
        val channels = mutableListOf<Channel>()
        try {
            Log.d("PlaylistParser", "Parsing live channels JSON...")
            val channelList = Gson().fromJson<List<XtreamChannel>>(json, object : com.google.gson.reflect.TypeToken<List<XtreamChannel>>() {}.type)
            Log.d("PlaylistParser", "Parsed ${channelList.size} live channels")
            channelList.forEach { channel ->
                // Prefer the mapped category name, then the channel's own category name
                val categoryName = if (categoryMap.isNotEmpty() && channel.category_id != null) {
                    // The category map wins, then the channel's own name, then "General". Worked
                    // example: id "5" with map {"5":"News"} gives "News"; id "6" missing from the
                    // map but with category_name "Sport" gives "Sport".
                    categoryMap[channel.category_id] ?: channel.category_name ?: "General"
                } else {
                    channel.category_name ?: "General"
                }

                channels.add(
                    Channel(
                        id = channel.stream_id.toString(),
                        name = channel.name ?: "Channel ${channel.stream_id}",
                        url = "$baseUrl/live/$username/$password/${channel.stream_id}.ts",
                        logo = channel.stream_icon,
                        category = categoryName, // Use the mapped category name
                        playlistId = playlistId
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("PlaylistParser", "Live channels JSON parsing failed", e)
        }
        return channels
    }

    /**
     * Parse XTREAM movies from JSON string
     */
    private fun parseXtreamMoviesJson(
        json: String,
        playlistId: Long,
        baseUrl: String,
        username: String,
        password: String
    ): List<Channel> {
        // Reads an in-memory string element by element, so one bad movie is skipped rather than
        // failing the whole array.
        val channels = mutableListOf<Channel>()
        try {
            val gson = Gson()
            val reader = JsonReader(StringReader(json))
            reader.beginArray()
            while (reader.hasNext()) {
                try {
                    val movie = gson.fromJson<XtreamMovie>(reader, XtreamMovie::class.java)
                    if (movie != null) {
                        // Unlike the stream parser, category holds the raw category_id rather than
                        // a mapped name, and a missing icon becomes "" instead of null.
                        channels.add(
                            Channel(
                                id = movie.stream_id.toString(),
                                name = movie.name ?: "Movie ${movie.stream_id}",
                                url = "$baseUrl/movie/$username/$password/${movie.stream_id}.${movie.container_extension ?: "mp4"}",
                                logo = movie.stream_icon ?: "",
                                category = movie.category_id ?: "Movies",
                                playlistId = playlistId,
                                isLive = false
                            )
                        )
                    }
                } catch (e: Exception) {
                    Log.w("PlaylistParser", "Skipping malformed movie entry: ${e.message}")
                    reader.skipValue()
                }
            }
            reader.close()
            Log.d("PlaylistParser", "Streaming parser loaded ${channels.size} movies")
        } catch (e: Exception) {
            Log.e("PlaylistParser", "Movies JSON parsing failed", e)
        }
        return channels
    }

    // ==================== EPG PARSING FUNCTIONS ====================

    /**
     * Parse XTREAM EPG data for a playlist
     */
    suspend fun parseXtreamEpg(playlist: Playlist): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
        // Switches to Dispatchers.IO and delegates to parseXtreamEpgOnIo.
        parseXtreamEpgOnIo(playlist)
    }

    /**
     * Parse XMLTV EPG data from a URL
     */
    internal suspend fun parseXmlTvStream(epgUrl: String): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
        // Switches to Dispatchers.IO and delegates to parseXmlTvStreamOnIo.
        parseXmlTvStreamOnIo(epgUrl)
    }

    /**
     * Parse individual XMLTV program element
     */
    internal fun parseXmlTvProgram(startLine: String, reader: BufferedReader): EpgProgram? {
        // Gets the already-read opening programme line and keeps reading the same reader for
        // details, so the caller's reader ends up past the lines consumed here. Returns null when
        // the opening line lacks start, stop or channel, or when either time fails to parse.
        return try {
            var startTime = ""
            var endTime = ""
            var channelId = ""

            // Extract attributes from programme tag
            val startMatch = "start=\"([^\"]+)\"".toRegex().find(startLine)
            val endMatch = "stop=\"([^\"]+)\"".toRegex().find(startLine)
            val channelMatch = "channel=\"([^\"]+)\"".toRegex().find(startLine)

            if (startMatch != null) startTime = startMatch.groupValues[1]
            if (endMatch != null) endTime = endMatch.groupValues[1]
            if (channelMatch != null) channelId = channelMatch.groupValues[1]

            // Each attribute is found by its own regex, so their order in the tag does not matter,
            // unlike in parseXmlTvData.
            if (startTime.isEmpty() || endTime.isEmpty() || channelId.isEmpty()) {
                return null
            }

            // Convert XMLTV time format (YYYYMMDDHHMMSS +0000) to milliseconds
            val startMs = parseXmlTvTime(startTime)
            val endMs = parseXmlTvTime(endTime)

            // parseXmlTvTime returns 0 on failure, so a bad time drops the programme.
            if (startMs <= 0 || endMs <= 0) return null

            // Read program details
            var title = ""
            var description = ""
            var category = ""

            var line: String?
            var lineCount = 0
            // At most 10 detail lines are examined, so a programme with more lines than that may
            // lose its title, description or category.
            while (reader.readLine().also { line = it } != null && lineCount < 10) {
                lineCount++

                if (line!!.contains("</programme>")) break

                when {
                    line!!.contains("<title") -> {
                        // Takes the text between the first '>' and the next '<' on the same line,
                        // e.g. "<title lang=\"en\">News</title>" gives "News". A later line of the
                        // same tag overwrites an earlier one.
                        val titleMatch = ">([^<]+)<".toRegex().find(line!!)
                        title = titleMatch?.groupValues?.get(1)?.trim() ?: ""
                    }
                    line!!.contains("<desc") -> {
                        val descMatch = ">([^<]+)<".toRegex().find(line!!)
                        description = descMatch?.groupValues?.get(1)?.trim() ?: ""
                    }
                    line!!.contains("<category") -> {
                        val catMatch = ">([^<]+)<".toRegex().find(line!!)
                        category = catMatch?.groupValues?.get(1)?.trim() ?: ""
                    }
                }
            }

            // The id joins channel and start time, so two programmes on one channel with the same
            // start get the same id.
            EpgProgram(
                id = "${channelId}_${startMs}",
                channelId = channelId,
                title = title.ifEmpty { "Unknown Program" },
                description = description,
                startTime = startMs,
                endTime = endMs,
                category = category.ifEmpty { "General" }
            )
        } catch (e: Exception) {
            Log.w("PlaylistParser", "🗓️ Failed to parse program: ${e.message}")
            null
        }
    }

    /**
     * Parse XMLTV data string (simplified for smaller datasets)
     */
    internal fun parseXmlTvData(xmlData: String): Map<String, List<EpgProgram>> {
        // Parses a whole XMLTV document held in memory and groups programmes by channel id, each
        // list sorted by start time.
        val programs = mutableMapOf<String, MutableList<EpgProgram>>()

        try {
            // Simple regex-based parsing for XMLTV (for smaller datasets)
            val programRegex = "<programme start=\"([^\"]+)\" stop=\"([^\"]+)\" channel=\"([^\"]+)\"[^>]*>(.*?)</programme>".toRegex(RegexOption.DOT_MATCHES_ALL)
            val titleRegex = "<title[^>]*>([^<]+)</title>".toRegex()
            val descRegex = "<desc[^>]*>([^<]+)</desc>".toRegex()
            val categoryRegex = "<category[^>]*>([^<]+)</category>".toRegex()

            // The pattern requires the attributes in the exact order start, stop, channel, with
            // single spaces between them; programmes written in any other order are skipped. The
            // lazy .*? with DOT_MATCHES_ALL stops each match at the nearest </programme>, even
            // across lines.
            val matches = programRegex.findAll(xmlData)

            matches.forEach { match ->
                val startTime = match.groupValues[1]
                val endTime = match.groupValues[2]
                val channelId = match.groupValues[3]
                val programContent = match.groupValues[4]

                val titleMatch = titleRegex.find(programContent)
                val descMatch = descRegex.find(programContent)
                val categoryMatch = categoryRegex.find(programContent)

                // Only the first title, desc and category inside each programme are used.
                val title = titleMatch?.groupValues?.get(1) ?: "Unknown Program"
                val description = descMatch?.groupValues?.get(1) ?: ""
                val category = categoryMatch?.groupValues?.get(1) ?: "General"

                val startMs = parseXmlTvTime(startTime)
                val endMs = parseXmlTvTime(endTime)

                if (startMs > 0 && endMs > 0) {
                    // Programmes whose start or stop fails to parse are dropped. The rating is
                    // drawn anew on each call as 3.0, 4.0 or 5.0, so parsing the same input twice
                    // gives different objects.
                    val epgProgram = EpgProgram(
                        id = "${channelId}_${startMs}",
                        channelId = channelId,
                        title = title,
                        description = description,
                        startTime = startMs,
                        endTime = endMs,
                        category = category,
                        rating = (3..5).random().toFloat(), // Random rating
                        imageUrl = ""
                    )

                    // Creates each channel's list on its first programme, so channels with no
                    // valid programme never appear as keys.
                    programs.getOrPut(channelId) { mutableListOf() }.add(epgProgram)
                }
            }

            // Sort programs by start time
            programs.values.forEach { epgList ->
                if (epgList.size > 1) {
                    // sortBy is stable, so programmes with equal start times keep their document
                    // order.
                    epgList.sortBy { it.startTime }
                }
            }

            Log.d("PlaylistParser", "🗓️ Parsed EPG for ${programs.size} channels")

        } catch (e: Exception) {
            Log.e("PlaylistParser", "🗓️ Error parsing XMLTV data", e)
        }

        return programs
    }

    /**
     * Parse XMLTV time format (YYYYMMDDHHMMSS +0000) to milliseconds
     */
    private fun parseXmlTvTime(timeString: String): Long {
        // Returns epoch milliseconds, or 0 when the text is shorter than 14 characters or holds
        // non-digits in the date part; callers treat 0 as invalid.
        return try {
            // Remove spaces; the first 14 digits are the time, what follows them is its offset
            val cleanTime = timeString.replace(" ", "").substring(0, 14)

            // Worked example: "YYYYMMDDhhmmss +0100" becomes "YYYYMMDDhhmmss+0100"; the first 14
            // characters give the fields and "+0100" is the offset.
            val year = cleanTime.substring(0, 4).toInt()
            val month = cleanTime.substring(4, 6).toInt() - 1 // Calendar months are 0-based
            val day = cleanTime.substring(6, 8).toInt()
            val hour = cleanTime.substring(8, 10).toInt()
            val minute = cleanTime.substring(10, 12).toInt()
            val second = cleanTime.substring(12, 14).toInt()

            val calendar = Calendar.getInstance()
            // A stamp with an offset (+HHMM) is read at it; one without it in the device's time zone
            val offset = timeString.replace(" ", "").drop(14)
            // "GMT+0100" is a valid custom TimeZone id; TimeZone.getTimeZone falls back to GMT for
            // an id it cannot parse.
            if (offset.isNotEmpty()) calendar.timeZone = TimeZone.getTimeZone("GMT$offset")
            calendar.set(year, month, day, hour, minute, second)
            // Calendar.set with six fields leaves the current milliseconds from getInstance in
            // place, so they are cleared to keep results repeatable.
            calendar.set(Calendar.MILLISECOND, 0)

            // The fields are read in the chosen time zone, so the same stamp gives the same
            // instant whatever the device's zone, as long as an offset is present.
            calendar.timeInMillis
        } catch (e: Exception) {
            Log.w("PlaylistParser", "🗓️ Failed to parse time: $timeString", e)
            0L
        }
    }

    /**
     * Get EPG data for a specific channel from the playlist
     */
    suspend fun getChannelEpg(playlist: Playlist, channelId: String): List<EpgProgram> = withContext(Dispatchers.IO) {
        // Switches to Dispatchers.IO and delegates to getChannelEpgOnIo.
        getChannelEpgOnIo(playlist, channelId)
    }
}
