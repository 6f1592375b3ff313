/*
 * Downloads an XMLTV programme guide over a URL connection and pull-parses its programme elements
 * into EpgProgram records, with start and stop times converted to epoch milliseconds. Connection
 * or parse failures are logged rather than thrown: a failed download yields an empty list, and a
 * failed parse keeps whatever was collected before the error. The class also builds an
 * Xtream-style guide URL from credentials and produces synthetic hourly schedules for demo use.
 */
package com.dalnolor.apppro.data.network

import android.util.Log
import com.dalnolor.apppro.data.model.EpgProgram
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class EpgParser {
    /**
     * Expects fourteen digits followed by a space and a numeric offset such as +0000.
     * parseXmltvTime appends that offset when it is missing.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())

    suspend fun parseXmltvFromUrl(url: String): List<EpgProgram> {
        return try {
            val connection = URL(url).openConnection()
            // Both limits are 30 seconds; a timeout throws into the catch below, which returns an
            // empty list.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            
            val inputStream = connection.getInputStream()
            // parseXmltvStream closes the stream itself in its finally block, so it is not closed
            // here.
            parseXmltvStream(inputStream)
        } catch (e: Exception) {
            Log.e("EpgParser", "Error parsing XMLTV from URL: ${e.message}")
            emptyList()
        }
    }

    private fun parseXmltvStream(inputStream: InputStream): List<EpgProgram> {
        val programs = mutableListOf<EpgProgram>()
        
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(inputStream, "UTF-8")

            var eventType = parser.eventType
            var currentProgram: EpgProgram? = null
            var currentText = ""

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Only programme opens a new record; child tags such as title just clear
                        // the text buffer below.
                        if (parser.name == "programme") {
                            // A missing attribute becomes an empty string, and an empty time
                            // string parses to 0L.
                            val channelId = parser.getAttributeValue(null, "channel") ?: ""
                            val startStr = parser.getAttributeValue(null, "start") ?: ""
                            val stopStr = parser.getAttributeValue(null, "stop") ?: ""
                            val currentStart = parseXmltvTime(startStr)
                            val currentStop = parseXmltvTime(stopStr)
                            // The id joins the channel and start millis; for example, channel ch1
                            // with an unreadable start gives ch1_0. The title starts empty and is
                            // filled when its closing tag arrives.
                            currentProgram = EpgProgram(
                                id = "${channelId}_${currentStart}",
                                channelId = channelId,
                                title = "",
                                description = "",
                                startTime = currentStart,
                                endTime = currentStop,
                                category = ""
                            )
                        }
                        // Clearing the buffer on every opening tag keeps an empty child element
                        // from picking up text left over from an earlier element.
                        currentText = ""
                    }
                    XmlPullParser.TEXT -> {
                        // Each TEXT event overwrites the buffer, so only the last text chunk
                        // before a closing tag is kept.
                        currentText = parser.text ?: ""
                    }
                    XmlPullParser.END_TAG -> {
                        // The record is immutable, so each child closing tag swaps in a copy with
                        // one field replaced; a repeated title tag means the last one wins.
                        val program = currentProgram
                        if (program != null) {
                            when (parser.name) {
                                "programme" -> {
                                    // Programmes whose trimmed title is empty are dropped, along
                                    // with their description and category.
                                    if (program.title.isNotEmpty()) {
                                        programs.add(program)
                                    }
                                    currentProgram = null
                                }
                                "desc" -> currentProgram = program.copy(description = currentText.trim())
                                "category" -> currentProgram = program.copy(category = currentText.trim())
                                "title" -> currentProgram = program.copy(title = currentText.trim())
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // The list is still returned below, so programmes completed before the failure
            // survive.
            Log.e("EpgParser", "Error parsing XMLTV stream: ${e.message}")
        } finally {
            inputStream.close()
        }

        return programs
    }

    private fun parseXmltvTime(timeStr: String): Long {
        return try {
            // A bare timestamp with no space is treated as UTC by appending +0000.
            val cleanTime = if (timeStr.contains(" ")) {
                timeStr
            } else {
                "$timeStr +0000"
            }
            // A null parse result or an exception both map to 0L, which is also what the id in
            // parseXmltvStream receives.
            dateFormat.parse(cleanTime)?.time ?: 0L
        } catch (e: Exception) {
            Log.e("EpgParser", "Error parsing time: $timeStr - ${e.message}")
            0L
        }
    }

    suspend fun getXtreamEpgUrl(serverUrl: String, username: String, password: String): String {
        // Only concatenates the parts as given; nothing is fetched here.
        return "$serverUrl/xmltv.php?username=$username&password=$password"
    }

    // Generates demo EPG data for up to 10 channels
    fun generateDemoEpgData(channelIds: List<String>): List<EpgProgram> {
        val programs = mutableListOf<EpgProgram>()
        val currentTime = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        
        val programTitles = listOf(
            "Morning News" to "Latest news and weather updates",
            "Sports Center" to "Sports highlights and analysis",
            "Movie Time" to "Action packed thriller movie",
            "Documentary" to "Nature documentary about wildlife",
            "Talk Show" to "Celebrity interviews and entertainment",
            "Drama Series" to "Popular TV drama series episode",
            "Comedy Hour" to "Stand-up comedy and sketches",
            "Music Videos" to "Latest music videos and hits",
            "Cooking Show" to "Learn to cook delicious meals",
            "Travel Guide" to "Explore amazing destinations"
        )
        
        // At most the first ten channels get data, and the channel index shifts the title rotation
        // so neighbouring channels are offset by one show.
        channelIds.take(10).forEachIndexed { index, channelId ->
            calendar.timeInMillis = currentTime
            // Every channel restarts at 6:00 of the current local day, taken from the same
            // currentTime.
            calendar.set(Calendar.HOUR_OF_DAY, 6) // Start at 6 AM
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            
            // Eighteen one-hour slots run from 6:00 to midnight.
            for (hour in 0 until 18) { // 18 programs of 1 hour each
                // For channel index 3 at hour 8, (3 + 8) % 10 = 1 selects Sports Center, which
                // becomes the title Sports Center 9.
                val programIndex = (index + hour) % programTitles.size
                val (title, description) = programTitles[programIndex]
                
                val startTime = calendar.timeInMillis
                calendar.add(Calendar.HOUR, 1)
                val endTime = calendar.timeInMillis
                
                // isLive uses inclusive bounds, so at an exact hour boundary both adjacent
                // programmes count as live.
                val program = EpgProgram(
                    id = "${channelId}_${startTime}",
                    channelId = channelId,
                    title = "${title} ${hour + 1}",
                    description = description,
                    startTime = startTime,
                    endTime = endTime,
                    category = when (hour % 4) {
                        // Category cycles with the hour alone, independent of the title: hours 0,
                        // 4 and 8 are News, and hour 3 is Movies.
                        0 -> "News"
                        1 -> "Entertainment"
                        2 -> "Sports"
                        else -> "Movies"
                    },
                    isLive = currentTime >= startTime && currentTime <= endTime
                )
                
                programs.add(program)
            }
        }
        
        return programs
    }
}
