/*
 * Checks two XMLTV readers. EpgParser is run on the guide served by XtreamStubServer and on a
 * local file. PlaylistParser is run on an in-memory string and on large guides streamed from a
 * local HTTP server. The helpers build programme elements and UTC stamps, so each test sets times,
 * offsets and titles exactly.
 */
package com.dalnolor.apppro.data.network

import com.dalnolor.apppro.localServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class EpgParsingTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Formats millis as a UTC stamp with no offset: 0 becomes 19700101000000. Callers append "
     * +0000" themselves.
     */
    private fun stamp(millis: Long) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    /**
     * Builds one programme element. A null title leaves out the title element, while the desc
     * still interpolates it and reads "About null".
     */
    private fun programme(channel: String, start: String, stop: String, title: String?) =
        "<programme start=\"$start\" stop=\"$stop\" channel=\"$channel\">\n" +
            (title?.let { "<title>$it</title>\n" } ?: "") + "<desc>About $title</desc>\n<category>News</category>\n</programme>\n"

    @Test
    fun epgParserReadsTheServersGuide() = runBlocking {
        val server = XtreamStubServer().start()
        try {
            val parser = EpgParser()
            // The guide URL is expected to be the base plus xmltv.php, with the credentials as
            // query parameters.
            val url = parser.getXtreamEpgUrl(server.baseUrl, "demo", "demo123")
            assertEquals("${server.baseUrl}/xmltv.php?username=demo&password=demo123", url)
            val programs = parser.parseXmltvFromUrl(url)
            assertEquals(4 * 27, programs.size)
            val now = System.currentTimeMillis()
            // single() fails if zero or several programmes on channel 101 cover the current
            // instant, so the served guide may have no gap or overlap at that time.
            val airing = programs.filter { it.channelId == "101" }.single { now in it.startTime until it.endTime }
            assertEquals(60 * 60 * 1000L, airing.endTime - airing.startTime)
            assertEquals("News", airing.category)
            assertTrue(airing.description!!.endsWith("on UK | News 24"))
            // A wrong password is expected to give an empty list, not an exception.
            assertTrue(parser.parseXmltvFromUrl("${server.baseUrl}/xmltv.php?username=demo&password=wrong").isEmpty())
        } finally {
            server.stop()
        }

        // Twelve ids are passed but the count is 10 * 18. The next check only needs both c1 and
        // c10 among the generated channel ids.
        val demo = EpgParser().generateDemoEpgData((1..12).map { "c$it" })
        assertEquals(10 * 18, demo.size)
        assertEquals(setOf("c1", "c10"), demo.map { it.channelId }.filter { it == "c1" || it == "c10" }.toSet())
    }

    @Test
    fun offsetsMissingOffsetsAndUntitledProgrammes() = runBlocking {
        val file = File(folder.root, "guide.xml")
        file.writeText("<tv>\n" +
            programme("a", "20260101120000 +0100", "20260101130000 +0100", "Plus One") +
            programme("a", "20260101120000", "20260101130000", "No Offset") +
            programme("a", "20260101140000 +0000", "20260101150000 +0000", null) + "</tv>\n")
        // The guide is read through a file: URI, so parseXmltvFromUrl is expected to accept a
        // non-HTTP URL.
        val programs = EpgParser().parseXmltvFromUrl(file.toURI().toString())
        // This parser drops the untitled programme, leaving two of the three.
        assertEquals(listOf("Plus One", "No Offset"), programs.map { it.title })
        // 12:00 +0100 is 11:00 UTC, and the unstamped 12:00 is read as 12:00 UTC, as the next line
        // checks. So the second start is one hour after the first.
        assertEquals(60 * 60 * 1000L, programs[1].startTime - programs[0].startTime)
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.US).parse("2026-01-01 12:00 +0000")!!.time, programs[1].startTime)

        // The line-based parser keeps the same untitled programme and names it "Unknown Program".
        val untitledByLines = PlaylistParser().parseXmlTvData("<tv>\n" + programme("b", "20260101140000 +0000", "20260101150000 +0000", null) + "</tv>\n")
        assertEquals("Unknown Program", untitledByLines.getValue("b").single().title)
    }

    @Test
    fun streamedParserKeepsItsWindowAndCaps() = runBlocking {
        val hour = 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        val guide = StringBuilder("<tv>\n")
        // Programmes 30 hours in the past or in the future are expected to fall outside the window
        // the stream parser keeps.
        guide.append(programme("old", stamp(now - 30 * hour) + " +0000", stamp(now - 29 * hour) + " +0000", "Too Old"))
        guide.append(programme("late", stamp(now + 30 * hour) + " +0000", stamp(now + 31 * hour) + " +0000", "Too Late"))
        // 250 channels, each with one programme airing now, exercise the channel limit.
        for (channel in 0 until 250) {
            guide.append(programme("ch$channel", stamp(now) + " +0000", stamp(now + hour) + " +0000", "Show $channel"))
        }
        val manyChannels = guide.append("</tv>\n").toString().toByteArray()
        val manyPrograms = StringBuilder("<tv>\n").apply {
            // 6000 programmes on one channel, starting one second apart, exercise the per-channel
            // limit.
            for (slot in 0 until 6000) append(programme("ch0", stamp(now + slot * 1000L) + " +0000", stamp(now + hour) + " +0000", "Slot $slot"))
        }.append("</tv>\n").toString().toByteArray()
        // Sends the many-channel guide for /channels.xml and the many-programme guide for any
        // other path, with the exact length up front.
        val http = localServer { exchange ->
            val body = if (exchange.requestURI.path == "/channels.xml") manyChannels else manyPrograms
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        val zone = TimeZone.getDefault()
        // Europe/Paris is never at UTC, so the start-time check below passes only if the +0000
        // offset is used and not the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        try {
            val base = "http://127.0.0.1:${http.address.port}"
            val epg = PlaylistParser().parseXmlTvStream("$base/channels.xml")
            // Only 200 of the 250 current channels are expected, and neither of the two
            // out-of-window channels.
            assertEquals(200, epg.size)
            assertTrue("old" !in epg && "late" !in epg)
            assertEquals("Show 199", epg.getValue("ch199").single().title)
            // Stamps hold whole seconds, so now is truncated: 1700000000123 becomes 1700000000000.
            assertEquals(now / 1000 * 1000, epg.getValue("ch199").single().startTime)
            // 5000 of the 6000 programmes on ch0 are expected to be kept.
            assertEquals(5000, PlaylistParser().parseXmlTvStream("$base/programs.xml").getValue("ch0").size)
        } finally {
            // The default zone is JVM-wide, so it is restored here even when an assertion fails.
            TimeZone.setDefault(zone)
            http.stop(0)
        }
    }
}
