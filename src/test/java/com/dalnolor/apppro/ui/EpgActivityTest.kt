/*
 * Drives the programme guide screen under Robolectric against a local XtreamStubServer. Each test
 * first saves that server's URL with the demo account and caches the live channels parsed from its
 * playlist, so EpgActivity starts with channels and builds its guide from that server. The first
 * test follows a row into the programme dialog and on to the player. The second covers the bouquet
 * filter, day switching, both dialog close buttons and the empty screen shown when the cache holds
 * nothing.
 */
package com.dalnolor.apppro.ui

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.nextStarted
import com.dalnolor.apppro.demoPlaylist
import com.dalnolor.apppro.shownRows
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.waitUntil
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.XtreamStubServer

@RunWith(RobolectricTestRunner::class)
class EpgActivityTest {

    /**
     * A new server is started for each test in setUp and stopped in tearDown.
     */
    private lateinit var server: XtreamStubServer
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = XtreamStubServer().start()
        // Credentials are saved before any activity is built, because the stream URL checked later
        // is made from this base URL, user name and password.
        PreferencesManager(context).saveCredentials(server.baseUrl, "demo", "demo123")
        val playlist = demoPlaylist(server)
        // runBlocking finishes the parse before anything is cached; only live channels are cached,
        // and the movie and series lists stay empty.
        ContentCache.cacheContent(runBlocking { PlaylistParser().parseXtreamLiveChannels(playlist) }, emptyList(), emptyList())
    }

    @After
    fun tearDown() = server.stop()


    /**
     * Collects, in child order, the text of one TextView from every programme cell in a guide row;
     * id selects the title by default, or another field such as the time.
     */
    private fun programTexts(row: View, id: Int = R.id.program_title): List<String> {
        val container = row.findViewById<LinearLayout>(R.id.programs_container)
        return (0 until container.childCount).map { container.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    @Test
    fun guideShowsTheServersProgrammesAndAProgrammeOpensItsChannel() {
        val activity = Robolectric.buildActivity(EpgActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.epg_recycler_view)
        waitUntil { recycler.adapter != null }
        // The header is expected to hold exactly 18 time slot views.
        assertEquals(18, activity.findViewById<LinearLayout>(R.id.time_slots_header).childCount)
        val sportsRow = shownRows(recycler)[2]
        assertEquals("US | Sports Center", sportsRow.findViewById<TextView>(R.id.channel_name).text.toString())
        // Compared as sets because the row has more cells than distinct titles: child 2 is clicked
        // next, so there are at least three cells for these two titles.
        assertTrue(programTexts(sportsRow).toSet() == setOf("Match Day Live", "Highlights"))

        // Clicking a programme cell opens a detail dialog, which ShadowDialog returns as the
        // latest one shown.
        sportsRow.findViewById<LinearLayout>(R.id.programs_container).getChildAt(2).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Sports", dialog.findViewById<TextView>(R.id.dialog_program_category).text.toString())
        assertEquals("60min", dialog.findViewById<TextView>(R.id.dialog_program_duration).text.toString())
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_program_description).text.endsWith("on US | Sports Center"))
        // Watch must both dismiss the dialog and start the player.
        dialog.findViewById<View>(R.id.btn_watch_channel).performClick()
        assertFalse(dialog.isShowing)
        val player = nextStarted(activity)
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // The URL is baseUrl/live/user/password/streamId.ts, and stream 103 is the sports channel.
        assertEquals("${server.baseUrl}/live/demo/demo123/103.ts", player.getStringExtra("channel_url"))
    }

    @Test
    fun bouquetDaysCloseButtonsAndNoData() {
        val activity = Robolectric.buildActivity(EpgActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.epg_recycler_view)
        waitUntil { recycler.adapter != null }

        // Position 2 in the bouquet spinner leaves a single channel, so the wait is on the item
        // count.
        activity.findViewById<Spinner>(R.id.bouquet_spinner).setSelection(2)
        waitUntil { recycler.adapter!!.itemCount == 1 }
        assertEquals("US | Sports Center", shownRows(recycler)[0].findViewById<TextView>(R.id.channel_name).text.toString())

        val date = activity.findViewById<TextView>(R.id.tv_current_date)
        assertEquals("Today", date.text.toString())
        // The label changes at once, but the rows load afterwards, so the visibility wait comes
        // after the text check.
        activity.findViewById<ImageView>(R.id.btn_next_day).performClick()
        assertEquals("Tomorrow", date.text.toString())
        waitUntil { recycler.visibility == View.VISIBLE }
        // The stand-in's guide runs a day ahead: tomorrow holds its hourly programmes up to this hour.
        val hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // One label per hour from 00 up to the current hour, with the end hour wrapped by modulo
        // 24; at hour 2 this gives 00:00 - 01:00, 01:00 - 02:00 and 02:00 - 03:00, and at hour 23
        // the last label is 23:00 - 00:00.
        val tomorrowTimes = (0..hourNow).map { "%02d:00 - %02d:00".format(it, (it + 1) % 24) }
        assertEquals(tomorrowTimes, programTexts(shownRows(recycler)[0], R.id.program_time))
        // Two steps back go from Tomorrow to Today and then to Yesterday.
        activity.findViewById<ImageView>(R.id.btn_previous_day).performClick()
        activity.findViewById<ImageView>(R.id.btn_previous_day).performClick()
        assertEquals("Yesterday", date.text.toString())

        // The spinner's filter is expected to survive the day change, so the test waits again for
        // one visible row before it clicks a cell.
        waitUntil { recycler.adapter!!.itemCount == 1 && recycler.visibility == View.VISIBLE }
        // Each pass opens a fresh dialog from the first cell and closes it with a different
        // button, which checks both close paths.
        for (close in listOf(R.id.btn_close, R.id.btn_close_dialog)) {
            shownRows(recycler)[0].findViewById<LinearLayout>(R.id.programs_container).getChildAt(0).performClick()
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(close).performClick()
            assertFalse(dialog.isShowing)
        }

        ContentCache.clearCache()
        val empty = Robolectric.buildActivity(EpgActivity::class.java).setup().get()
        // Runs the pending main-looper tasks so the new activity finishes starting up before the
        // empty layout is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, empty.findViewById<LinearLayout>(R.id.no_data_layout).visibility)
    }
}
