/*
 * Shows a TV guide: channels come from ContentCache, programme listings are fetched through
 * PlaylistParser with the saved Xtream credentials, and each channel's programmes are trimmed to
 * the selected day and handed to EpgChannelAdapter for the RecyclerView. onCreate binds the views,
 * builds the hour header and bouquet spinner, then loadChannelsAndEpg hands off to
 * loadEpgForCurrentDate, which builds the adapter. The day buttons shift currentDate and refetch,
 * while the spinner only narrows channels and rebuilds the adapter from the already loaded
 * epgPrograms. Tapping a programme opens a details dialog that can start PlayerActivity for its
 * channel.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.EpgProgram
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.ui.adapter.EpgChannelAdapter
import com.dalnolor.apppro.ui.player.PlayerActivity
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

// EPG Activity - TV Guide
class EpgActivity : AppCompatActivity() {
    
    /**
     * Created in onCreate before anything reads it; loadEpgForCurrentDate and loadRealEpgData read
     * the saved credentials from it.
     */
    private lateinit var prefsManager: PreferencesManager
    
    // Views
    private lateinit var backButton: ImageView
    /**
     * Day navigation buttons; each shifts currentDate by one day and triggers a full EPG reload.
     */
    private lateinit var btnPreviousDay: ImageView
    private lateinit var btnNextDay: ImageView
    private lateinit var tvCurrentDate: TextView
    private lateinit var bouquetSpinner: Spinner
    private lateinit var timeSlotsHeader: LinearLayout
    private lateinit var timeHeaderScroll: HorizontalScrollView
    /**
     * Its adapter is replaced, not updated, whenever the day or the bouquet changes.
     */
    private lateinit var epgRecyclerView: RecyclerView
    /**
     * loadingLayout, epgRecyclerView and noDataLayout are toggled together by showLoading,
     * showContent and showNoData so that only one state is visible.
     */
    private lateinit var loadingLayout: LinearLayout
    private lateinit var noDataLayout: LinearLayout
    
    // Data
    private var epgAdapter: EpgChannelAdapter? = null
    /**
     * One parser instance is reused for every EPG fetch in this screen.
     */
    private val playlistParser = PlaylistParser()
    /**
     * Starts at the moment the activity is created; the day buttons move it by whole days, keeping
     * the time of day, and only its calendar day matters to isSameDay.
     */
    private var currentDate = Calendar.getInstance()
    /**
     * Pattern gives the weekday name, abbreviated month and two-digit day in the device locale; it
     * is used only for days other than yesterday, today or tomorrow.
     */
    private val dateFormat = SimpleDateFormat("EEEE, MMM dd", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    
    /**
     * Never filtered; filterChannelsByBouquet always derives channels from this full list, so
     * switching back to "All Channels" restores everything.
     */
    private var allChannels = listOf<Channel>() // Store all channels for filtering
    
    /**
     * The list currently on screen; showProgramDetails searches this list, and every new adapter
     * is built from it.
     */
    private var channels = listOf<Channel>()
    /**
     * Programme lists keyed by the string keys the parser returns, already narrowed to
     * currentDate's day once loadEpgForCurrentDate finishes.
     */
    private var epgPrograms = mapOf<String, List<EpgProgram>>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg)
        
        prefsManager = PreferencesManager(this)
        
        // Views must be bound before setupButtons and setupRecyclerView use them, and the layout
        // manager must exist before loadChannelsAndEpg sets an adapter.
        initializeViews()
        setupButtons()
        setupRecyclerView()
        loadChannelsAndEpg()
    }
    
    private fun initializeViews() {
        backButton = findViewById(R.id.back_button)
        btnPreviousDay = findViewById(R.id.btn_previous_day)
        btnNextDay = findViewById(R.id.btn_next_day)
        tvCurrentDate = findViewById(R.id.tv_current_date)
        bouquetSpinner = findViewById(R.id.bouquet_spinner)
        timeSlotsHeader = findViewById(R.id.time_slots_header)
        timeHeaderScroll = findViewById(R.id.time_header_scroll)
        epgRecyclerView = findViewById(R.id.epg_recycler_view)
        loadingLayout = findViewById(R.id.loading_layout)
        noDataLayout = findViewById(R.id.no_data_layout)
        
        // Also fills the date label, the hour header and the spinner, so it must run after every
        // findViewById above.
        updateDateDisplay()
        createTimeSlots()
        setupBouquetSpinner()
    }
    
    private fun setupBouquetSpinner() {
        // The selected label is matched as plain text against channel category and name, so these
        // strings double as search terms.
        val bouquets = listOf("All Channels", "News", "Sports", "Movies", "Entertainment", "Kids", "Music", "Documentary")
        
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, bouquets)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        bouquetSpinner.adapter = adapter
        
        bouquetSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // position indexes the same list given to the ArrayAdapter, so it maps straight
                // back to a label.
                val selectedBouquet = bouquets[position]
                filterChannelsByBouquet(selectedBouquet)
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
                // Do nothing
            }
        }
    }
    
    /**
     * Filters locally without any network call. For example, "Sports" keeps a channel whose
     * category contains "sports" in any case, or whose name contains "Sports", and drops channels
     * with a null category unless the name matches.
     */
    private fun filterChannelsByBouquet(bouquet: String) {
        channels = if (bouquet == "All Channels") {
            allChannels
        } else {
            allChannels.filter { channel ->
                // Try to match by category or name
                channel.category?.contains(bouquet, ignoreCase = true) == true ||
                channel.name.contains(bouquet, ignoreCase = true)
            }
        }
        
        android.util.Log.d("EpgActivity", "\uD83D\uDDD3\uFE0F Filtered to ${channels.size} channels for bouquet: $bouquet")
        
        // Rebuild the adapter for the filtered channels
        if (epgAdapter != null) {
            // The adapter is only rebuilt once loadEpgForCurrentDate has created one; a selection
            // made earlier just updates channels, which that load then uses when it builds the
            // first adapter.
            epgAdapter = EpgChannelAdapter(channels, epgPrograms) { program ->
                showProgramDetails(program)
            }
            epgRecyclerView.adapter = epgAdapter
        }
    }
    
    private fun setupButtons() {
        backButton.setOnClickListener {
            finish()
        }
        
        btnPreviousDay.setOnClickListener {
            // Calendar.add rolls across month and year ends, so stepping back from the first of a
            // month lands on the previous month's last day.
            currentDate.add(Calendar.DAY_OF_MONTH, -1)
            updateDateDisplay()
            // Each day change refetches the whole EPG rather than refiltering the cached map,
            // because the previous day's filter has already removed other days' programmes.
            loadEpgForCurrentDate()
        }
        
        btnNextDay.setOnClickListener {
            currentDate.add(Calendar.DAY_OF_MONTH, 1)
            updateDateDisplay()
            loadEpgForCurrentDate()
        }
        
        // Fire TV navigation
        setupFireTVNavigation()
    }
    
    /**
     * Remote D-pad center and Enter only act on key down and are consumed with true; the matching
     * key-up and every other key return false so normal focus movement still works.
     */
    private fun setupFireTVNavigation() {
        val focusableViews = arrayOf(backButton, btnPreviousDay, btnNextDay)
        
        focusableViews.forEach { view ->
            view.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER -> {
                            view.performClick()
                            true
                        }
                        else -> false
                    }
                } else false
            }
        }
        
        // Gives the remote an initial focus target so the screen can be navigated without touch.
        backButton.requestFocus()
    }
    
    private fun setupRecyclerView() {
        epgRecyclerView.layoutManager = LinearLayoutManager(this)
    }
    
    /**
     * Chooses a relative label first and falls back to the formatted date only when currentDate is
     * more than one day from now.
     */
    private fun updateDateDisplay() {
        val today = Calendar.getInstance()
        val isToday = isSameDay(currentDate, today)
        
        val dateText = if (isToday) {
            "Today"
        } else {
            val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
            val isYesterday = isSameDay(currentDate, yesterday)
            
            val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
            val isTomorrow = isSameDay(currentDate, tomorrow)
            
            when {
                isYesterday -> "Yesterday"
                isTomorrow -> "Tomorrow"
                else -> dateFormat.format(currentDate.time)
            }
        }
        
        tvCurrentDate.text = dateText
    }
    
    /**
     * Compares year and day-of-year rather than millisecond times, so any two moments on the same
     * calendar day match; Dec 31 and the following Jan 1 differ in both fields and do not match.
     */
    private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }
    
    /**
     * Builds a static header that does not depend on currentDate or the loaded programmes.
     */
    private fun createTimeSlots() {
        timeSlotsHeader.removeAllViews()
        
        val startHour = 6 // Start from 6 AM
        val calendar = Calendar.getInstance()
        // Seconds are not cleared, but the HH:mm format hides them.
        calendar.set(Calendar.HOUR_OF_DAY, startHour)
        calendar.set(Calendar.MINUTE, 0)
        
        // Create 18 hourly time slots starting at 6 AM
        repeat(18) {
            val timeTextView = TextView(this).apply {
                text = timeFormat.format(calendar.time)
                textSize = 14f
                setTextColor(getColor(android.R.color.white))
                setPadding(24, 12, 24, 12)
                // The TextView width setter takes pixels, so each hour column is 120 px wide
                // regardless of screen density.
                width = 120 // Fixed width for each hour
                gravity = android.view.Gravity.CENTER
            }
            
            timeSlotsHeader.addView(timeTextView)
            calendar.add(Calendar.HOUR_OF_DAY, 1)
        }
    }
    
    private fun loadChannelsAndEpg() {
        // The spinner stays visible until either showNoData runs or loadEpgForCurrentDate reaches
        // showContent.
        showLoading(true)
        
        lifecycleScope.launch {
            try {
                // Load channels from ContentCache
                allChannels = ContentCache.liveChannels
                // Resets any earlier bouquet filter; the spinner's listener reapplies a filter
                // when a bouquet is chosen.
                channels = allChannels // Initially show all channels
                
                if (channels.isEmpty()) {
                    android.util.Log.w("EpgActivity", "\uD83D\uDDD3\uFE0F No channels available, using demo data")
                    showNoData()
                    // Stops here so no EPG request is made when there are no channels to show it
                    // against.
                    return@launch
                }
                
                android.util.Log.d("EpgActivity", "\uD83D\uDDD3\uFE0F Loading EPG for ${channels.size} channels")
                
                // Load EPG data for current date
                loadEpgForCurrentDate()
                
            } catch (e: Exception) {
                android.util.Log.e("EpgActivity", "Error loading channels: ${e.message}")
                showNoData()
            }
        }
    }
    
    private fun loadEpgForCurrentDate() {
        // Covers the list while data loads, which also hides the previous day's adapter during a
        // day change.
        showLoading(true)
        
        lifecycleScope.launch {
            try {
                android.util.Log.d("EpgActivity", "\uD83D\uDDD3\uFE0F Loading EPG data...")
                
                epgPrograms = if (prefsManager.hasValidCredentials()) {
                    // Load real EPG data from Xtream API with timeout
                    withContext(Dispatchers.IO) {
                        try {
                            // Set timeout for EPG loading to prevent hanging
                            withTimeout(45_000) { // 45 seconds timeout for EPG
                                loadRealEpgData()
                            }
                        } catch (e: TimeoutCancellationException) {
                            android.util.Log.w("EpgActivity", "\uD83D\uDDD3\uFE0F EPG loading timeout, using demo data")
                            emptyMap<String, List<EpgProgram>>() // Return empty on timeout
                        }
                    }
                } else {
                    // No credentials: no EPG data
                    emptyMap<String, List<EpgProgram>>()
                }
                
                // The guide shows the programmes that start on currentDate's day.
                epgPrograms = epgPrograms.mapValues { (_, programs) ->
                    programs.filter { isSameDay(Calendar.getInstance().apply { timeInMillis = it.startTime }, currentDate) }
                }
                
                android.util.Log.d("EpgActivity", "\uD83D\uDDD3\uFE0F EPG loaded: ${epgPrograms.size} channels")
                
                // Update adapter
                epgAdapter = EpgChannelAdapter(channels, epgPrograms) { program ->
                    showProgramDetails(program)
                }
                epgRecyclerView.adapter = epgAdapter
                
                showContent()
                
            } catch (e: Exception) {
                android.util.Log.e("EpgActivity", "Error loading EPG: ${e.message}")
                // Fall back to channels without EPG data
                epgAdapter = EpgChannelAdapter(channels, emptyMap()) { program ->
                    showProgramDetails(program)
                }
                epgRecyclerView.adapter = epgAdapter
                showContent()
            }
        }
    }
    
    /**
     * Returns an empty map when any credential is missing or when the parser throws, so callers
     * never have to handle a failure from this method.
     */
    private suspend fun loadRealEpgData(): Map<String, List<EpgProgram>> {
        return withContext(Dispatchers.IO) {
            try {
                // getSavedCredentials is destructured into three nullable parts; each is checked
                // before use.
                val (serverUrl, username, password) = prefsManager.getSavedCredentials()
                
                if (serverUrl == null || username == null || password == null) {
                    return@withContext emptyMap<String, List<EpgProgram>>()
                }
                
                // Create playlist object for EPG request
                val playlist = com.dalnolor.apppro.data.model.Playlist(
                    id = 1,
                    name = "EPG Playlist",
                    url = serverUrl,
                    type = com.dalnolor.apppro.data.model.PlaylistType.XTREAM,
                    username = username,
                    password = password
                )
                
                // Load EPG data for all channels
                playlistParser.parseXtreamEpg(playlist)
                
            } catch (e: Exception) {
                android.util.Log.e("EpgActivity", "Error loading real EPG data: ${e.message}")
                emptyMap<String, List<EpgProgram>>()
            }
        }
    }
    
    /**
     * Looks up the channel by comparing its id as a string with the programme's channelId,
     * searching only the currently filtered channels; if nothing matches it logs a warning and
     * opens no dialog.
     */
    private fun showProgramDetails(program: EpgProgram) {
        // Find the channel for this program
        val channel = channels.find { it.id.toString() == program.channelId }
        
        if (channel == null) {
            android.util.Log.w("EpgActivity", "Channel not found for program: ${program.channelId}")
            return
        }
        
        val dialog = android.app.Dialog(this)
        dialog.setContentView(R.layout.dialog_program_details)
        // The dialog takes 80% of the screen width, e.g. 1536 px on a 1920 px wide display, with
        // height fitted to its content.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.8).toInt(),
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )
        
        // Populate dialog data
        dialog.findViewById<TextView>(R.id.dialog_program_title).text = program.title
        dialog.findViewById<TextView>(R.id.dialog_program_time).text = program.getFormattedTime()
        dialog.findViewById<TextView>(R.id.dialog_program_duration).text = program.getDurationText()
        // Null category and description get fallback text so the dialog never shows an empty
        // field.
        dialog.findViewById<TextView>(R.id.dialog_program_category).text = program.category ?: "General"
        dialog.findViewById<TextView>(R.id.dialog_program_description).text = 
            program.description ?: "No description available"
        
        // Setup buttons
        dialog.findViewById<android.view.View>(R.id.btn_close).setOnClickListener {
            dialog.dismiss()
        }
        
        // Both close views dismiss the dialog the same way.
        dialog.findViewById<android.view.View>(R.id.btn_close_dialog).setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.findViewById<android.view.View>(R.id.btn_watch_channel).setOnClickListener {
            // The dialog is dismissed before the player starts so it is not left open behind
            // PlayerActivity.
            dialog.dismiss()
            watchChannel(channel)
        }
        
        dialog.show()
    }
    
    private fun watchChannel(channel: Channel) {
        // Only name, URL and logo are passed as extras under these keys; the Channel object itself
        // is not sent.
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("channel_name", channel.name)
            putExtra("channel_url", channel.url)
            putExtra("channel_logo", channel.logo)
        }
        startActivity(intent)
    }
    
    /**
     * Hides the no-data view in both modes, so calling showLoading(false) leaves only the list
     * visible.
     */
    private fun showLoading(show: Boolean) {
        loadingLayout.visibility = if (show) View.VISIBLE else View.GONE
        epgRecyclerView.visibility = if (show) View.GONE else View.VISIBLE
        noDataLayout.visibility = View.GONE
    }
    
    private fun showContent() {
        loadingLayout.visibility = View.GONE
        epgRecyclerView.visibility = View.VISIBLE
        noDataLayout.visibility = View.GONE
    }
    
    private fun showNoData() {
        loadingLayout.visibility = View.GONE
        epgRecyclerView.visibility = View.GONE
        noDataLayout.visibility = View.VISIBLE
    }
}
