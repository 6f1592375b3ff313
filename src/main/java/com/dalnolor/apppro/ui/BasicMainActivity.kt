/*
 * Serves as the app's home dashboard and decides at launch whether the dashboard can be shown at
 * all. With saved credentials, it first tries content already held by ContentCache in memory. It
 * then tries the disk copy, guarded by the cache-validity flag in PreferencesManager. Failing
 * both, it checks the credentials with the server and hands off to LoadingActivity or
 * LoginActivity, finishing itself either way. Once the dashboard is up, six cards launch other
 * screens, and the counts and subscription expiry come from ContentCache and the server.
 * ContentCache is the shared state here: it is read for counts and guards, and replaced by the
 * background refresh or the built-in sample data.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launcher-style dashboard activity. Its card listeners are wired only on the paths that call
 * initializeDashboard; every other path starts another activity and finishes this one.
 */
class BasicMainActivity : AppCompatActivity() {
    
    /**
     * Tracks the single exit confirmation dialog. Every button and the dismiss listener reset it
     * to null, so the next back press builds a fresh one, and onDestroy dismisses whatever is
     * still showing.
     */
    private var exitDialog: AlertDialog? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The layout must be set before the credential check, because initializeDashboard looks up
        // every card and text view by id in this layout.
        setContentView(R.layout.activity_main_dashboard)
        
        // Check if we have saved credentials
        checkCredentialsAndInitialize()
    }
    
    /**
     * A dialog still attached when the activity is destroyed would outlive its window, so it is
     * dismissed and the reference dropped here.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clean up dialogs
        exitDialog?.dismiss()
        exitDialog = null
    }
    
    /**
     * Every back press on this screen opens the confirmation dialog instead of finishing the
     * activity; nothing here limits it to a particular state of the screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Show exit confirmation dialog only when back button is pressed on home page
        showExitConfirmationDialog()
    }
    
    /**
     * Remote-control back keys are consumed here and return true so the default back handling does
     * not also run; all other keys go to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Handle back key specifically for TV remote
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            showExitConfirmationDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    
    /**
     * Dismisses any earlier dialog first so repeated back presses do not stack windows. It then
     * builds a new dialog and shows it only if the activity is still alive.
     */
    private fun showExitConfirmationDialog() {
        // Prevent showing dialog multiple times
        exitDialog?.dismiss()
        
        exitDialog = AlertDialog.Builder(this)
            .setTitle("Exit App")
            .setMessage("Are you sure you want to quit the app?")
            .setPositiveButton("Yes") { _, _ ->
                exitDialog = null
                // Finishes this activity and the activities below it in the same task that share
                // its affinity.
                finishAffinity() // Close all activities and exit app
            }
            .setNegativeButton("No") { dialog, _ ->
                exitDialog = null
                // Dismissing here also fires the dismiss listener below, which sets the field to
                // null again.
                dialog.dismiss()
            }
            .setCancelable(true)
            .setOnDismissListener {
                // Because the dialog is cancelable, back or an outside tap also closes it; this
                // listener keeps the field in step with those closes too.
                exitDialog = null
            }
            .create()
        
        // Only show if activity is not finishing or destroyed
        if (!isFinishing && !isDestroyed) {
            exitDialog?.show()
        }
    }
    
    /**
     * Decides which of the possible paths launch takes. With no credentials, it goes to login.
     * With content already in memory, it shows the dashboard at once. With a disk load that
     * succeeds while the validity flag is set, it shows the dashboard and starts a silent refresh.
     * Otherwise it validates online, then goes to LoadingActivity if the check passes or to login
     * if it does not.
     */
    private fun checkCredentialsAndInitialize() {
        val preferencesManager = PreferencesManager(this)
        
        if (!preferencesManager.hasValidCredentials()) {
            // No credentials - show login screen
            showLoginScreen()
        } else {
            // FAST LOADING: Check memory cache first, then disk cache, then reload
            Log.d("BasicMainActivity", "🔍 Checking for cached content...")
            
            // ALWAYS check memory cache first - this is the fastest
            val hasMemoryContent = ContentCache.hasContent()
            // The memory path returns early without any background refresh, so content loaded
            // earlier in the process is shown as is.
            if (hasMemoryContent) {
                Log.d("BasicMainActivity", "✅ Content found in memory - initializing immediately")
                Log.d("BasicMainActivity", "Memory content: ${ContentCache.liveChannels.size} channels, ${ContentCache.movies.size} movies, ${ContentCache.series.size} series")
                initializeDashboard()
                return
            }
            
            // Try to load from persistent storage cache
            Log.d("BasicMainActivity", "💾 Attempting to load from disk cache...")
            // The validity flag is read once for this log and again in the checks below; the two
            // reads are separate calls.
            Log.d("BasicMainActivity", "Cache valid: ${preferencesManager.isContentCacheValid()}")
            // Called synchronously from onCreate, so the choice of path waits for this result.
            val hasDiskCache = ContentCache.loadFromDisk(this)
            Log.d("BasicMainActivity", "💾 Disk load result: $hasDiskCache")
            Log.d("BasicMainActivity", "💾 After disk load - channels: ${ContentCache.liveChannels.size}, movies: ${ContentCache.movies.size}, series: ${ContentCache.series.size}")
            
            // All three conditions must hold. For example, a successful disk load with an expired
            // flag still drops to the else branch, and that branch clears the disk copy.
            if (preferencesManager.isContentCacheValid() && hasDiskCache && ContentCache.hasContent()) {
                Log.d("BasicMainActivity", "✅ Valid cache found - showing dashboard immediately!")
                Log.d("BasicMainActivity", "Cached content: ${ContentCache.liveChannels.size} channels, ${ContentCache.movies.size} movies, ${ContentCache.series.size} series")
                initializeDashboard()
                
                // Update content in background (silent refresh)
                lifecycleScope.launch {
                    try {
                        val (serverUrl, username, password) = preferencesManager.getSavedCredentials()
                        if (serverUrl != null && username != null && password != null) {
                            Log.d("BasicMainActivity", "🔄 Updating content in background...")
                            val parser = PlaylistParser()
                            // The refresh happens only when validation returns true. A false
                            // result leaves the cached content untouched, and any exception is
                            // only logged, so the dashboard stays on the cached data.
                            val isValid = parser.validateXtreamAuth(serverUrl, username, password)
                            if (isValid) {
                                // Update cache silently in background
                                updateContentInBackground(serverUrl, username, password)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("BasicMainActivity", "Background update failed: ${e.message}")
                    }
                }
                return
            } else {
                // Two causes reach here. An expired flag clears the disk copy. A set flag with a
                // failed or empty load keeps the disk copy and only logs.
                if (!preferencesManager.isContentCacheValid()) {
                    Log.d("BasicMainActivity", "⚠️ Cache expired or invalid - will reload from server")
                    // Clear expired cache
                    ContentCache.clearDiskCache(this)
                } else {
                    Log.d("BasicMainActivity", "⚠️ Disk cache load failed - will reload from server")
                }
                val (serverUrl, username, password) = preferencesManager.getSavedCredentials()
                
                Log.d("BasicMainActivity", "🌐 No cache found - validating credentials before network reload")
                // The three values are local vals, so after this null check they smart-cast to
                // non-null inside the coroutine and can be put into the intent.
                if (serverUrl != null && username != null && password != null) {
                    // Validate credentials before attempting network reload
                    lifecycleScope.launch {
                        try {
                            val parser = PlaylistParser()
                            val isValid = parser.validateXtreamAuth(serverUrl, username, password)
                            
                            // On success, the three credentials travel as extras under the keys
                            // server_url, username and password, and finish removes this screen
                            // from the back stack.
                            if (isValid) {
                                // Credentials are valid, safe to reload
                                val intent = Intent(this@BasicMainActivity, LoadingActivity::class.java).apply {
                                    putExtra("server_url", serverUrl)
                                    putExtra("username", username)
                                    putExtra("password", password)
                                }
                                startActivity(intent)
                                finish()
                            } else {
                                // Credentials are invalid/expired, clear and show login
                                Log.w("BasicMainActivity", "Saved credentials are invalid - clearing and showing login")
                                // Clearing the credentials only when the server rejects them means
                                // the next launch goes straight to login instead of validating
                                // again.
                                preferencesManager.clearCredentials()
                                showLoginScreen()
                            }
                        } catch (e: Exception) {
                            // Validation failed (network error, etc), show login screen
                            Log.e("BasicMainActivity", "Network error validating credentials: ${e.message}")
                            Log.e("BasicMainActivity", "Connection error. Please check your internet connection.")
                            // On a network or parsing exception the credentials are kept, unlike
                            // the invalid case, so a later launch will try validation again.
                            showLoginScreen()
                        }
                    }
                } else {
                    // No credentials at all
                    showLoginScreen()
                }
            }
        }
    }
    
    /**
     * Finishing after starting login keeps the dashboard off the back stack, so back from login
     * does not return here.
     */
    private fun showLoginScreen() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
    
    /**
     * Wires the six cards to their screens and posts a count refresh 100 ms later on the main
     * looper. It fills the clock, user and expiry labels and gives focus to the first card. It
     * must run only after setContentView, since every lookup here assumes the dashboard layout.
     */
    private fun initializeDashboard() {
        // Setup dashboard card buttons
        findViewById<LinearLayout>(R.id.live_tv_card).setOnClickListener {
            openLiveTV()
        }
        
        findViewById<LinearLayout>(R.id.movies_card).setOnClickListener {
            openMovies()
        }
        
        findViewById<LinearLayout>(R.id.series_card).setOnClickListener {
            openSeries()
        }
        
        findViewById<LinearLayout>(R.id.epg_card).setOnClickListener {
            openEpg()
        }
        
        findViewById<LinearLayout>(R.id.playlists_card).setOnClickListener {
            openPlaylists()
        }
        
        findViewById<LinearLayout>(R.id.settings_card).setOnClickListener {
            openSettings()
        }
        
        // Update content counts after a short delay
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            updateContentCounts()
        }, 100)
        
        // Update real-time info
        updateTimeAndDate()
        updateSubscriptionInfo()
        
        // Set focus to first card
        findViewById<LinearLayout>(R.id.live_tv_card).requestFocus()
    }
    
    /**
     * onResume also runs after onCreate. On the paths that are still waiting on a network check,
     * the counts show whatever ContentCache holds at that moment, even though the card listeners
     * are not wired yet.
     */
    override fun onResume() {
        super.onResume()
        // Refresh content counts when returning to main activity
        Log.d("BasicMainActivity", "🔄 onResume() - refreshing content counts")
        updateContentCounts()
    }
    
    /**
     * Reads the three list sizes once and writes them into the card labels. With the enhanced
     * sample data, the lists built there hold 56 channels, 53 movies and 49 series, which would
     * display as "56 Channels", "53 Movies" and "49 Series".
     */
    private fun updateContentCounts() {
        val channelsCount = ContentCache.liveChannels.size
        val moviesCount = ContentCache.movies.size
        val seriesCount = ContentCache.series.size
        
        Log.d("BasicMainActivity", "📊 Updating content counts: $channelsCount channels, $moviesCount movies, $seriesCount series")
        Log.d("BasicMainActivity", "📊 ContentCache.isContentReady: ${ContentCache.isContentReady}")
        Log.d("BasicMainActivity", "📊 ContentCache.hasContent(): ${ContentCache.hasContent()}")
        
        // Ensure UI updates happen on the main thread
        runOnUiThread {
            findViewById<TextView>(R.id.live_tv_count).text = "$channelsCount Channels"
            findViewById<TextView>(R.id.movies_count).text = "$moviesCount Movies"
            findViewById<TextView>(R.id.series_count).text = "$seriesCount Series"
        }
        
        // Debug: Double-check the actual movie list
        if (moviesCount == 0 && ContentCache.movies.isNotEmpty()) {
            Log.e("BasicMainActivity", "🚨 MISMATCH: ContentCache.movies has ${ContentCache.movies.size} items but count shows 0!")
        }
        if (seriesCount == 0 && ContentCache.series.isNotEmpty()) {
            Log.e("BasicMainActivity", "🚨 MISMATCH: ContentCache.series has ${ContentCache.series.size} items but count shows 0!")
        }
        
        // Additional verification - show the raw cache values
        Log.d("BasicMainActivity", "📊 Raw cache sizes - channels: ${ContentCache.liveChannels.size}, movies: ${ContentCache.movies.size}, series: ${ContentCache.series.size}")
        
        // Debug: log the names of the first 3 movies
        val moviesList = ContentCache.movies.take(3).map { it.name }
        Log.d("BasicMainActivity", "📊 Movies list first 3 items: $moviesList")
    }
    
    /**
     * Shows the saved username right away and a loading placeholder for expiry. A coroutine then
     * asks the server for user info and replaces the placeholder with a date, "Unlimited",
     * "Unknown", "Not available" or "Error loading".
     */
    private fun updateSubscriptionInfo() {
        val preferencesManager = PreferencesManager(this)
        val (serverUrl, username, _) = preferencesManager.getSavedCredentials()
        
        // Set logged in user
        findViewById<TextView>(R.id.logged_in_info).text = "Logged in: ${username ?: "Unknown"}"
        
        // Try to get expiration date from server
        findViewById<TextView>(R.id.expiration_info).text = "Loading expiration..."
        
        // lifecycleScope runs on the main dispatcher, so the label writes after the server call
        // happen on the main thread, and the coroutine is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                if (serverUrl != null && username != null) {
                    val parser = PlaylistParser()
                    val playlist = Playlist(
                        name = "Current",
                        url = serverUrl,
                        type = PlaylistType.XTREAM,
                        username = username,
                        password = preferencesManager.getSavedCredentials().third
                    )
                    
                    val userInfo = parser.getXtreamUserInfo(playlist)
                    if (userInfo != null) {
                        // With the org.json optLong, a missing or non-numeric exp_date gives 0,
                        // and anything not above zero is shown as unlimited.
                        val expDate = userInfo.optLong("exp_date", 0L)
                        if (expDate > 0) {
                            // exp_date is taken as seconds and Date expects milliseconds; for
                            // example, 86400 becomes 86,400,000 ms.
                            val expiryDate = Date(expDate * 1000) // Convert to milliseconds
                            val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                            findViewById<TextView>(R.id.expiration_info).text = "Expiration: ${dateFormat.format(expiryDate)}"
                        } else {
                            findViewById<TextView>(R.id.expiration_info).text = "Expiration: Unlimited"
                        }
                    } else {
                        findViewById<TextView>(R.id.expiration_info).text = "Expiration: Unknown"
                    }
                } else {
                    findViewById<TextView>(R.id.expiration_info).text = "Expiration: Not available"
                }
            } catch (e: Exception) {
                findViewById<TextView>(R.id.expiration_info).text = "Expiration: Error loading"
            }
        }
    }
    
    /**
     * Formats one Calendar snapshot twice: the time as a 24-hour HH:mm value, and the date with a
     * locale-dependent short month name.
     */
    private fun updateTimeAndDate() {
        val timeTextView = findViewById<TextView>(R.id.current_time)
        val dateTextView = findViewById<TextView>(R.id.current_date)
        
        val calendar = Calendar.getInstance()
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val dateFormat = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        
        timeTextView.text = timeFormat.format(calendar.time)
        dateTextView.text = dateFormat.format(calendar.time)
    }
    
    /**
     * Live TV opens only when ContentCache reports content. Otherwise reloadContent runs, and that
     * may finish this activity.
     */
    private fun openLiveTV() {
        if (!ContentCache.hasContent()) {
            Log.w("BasicMainActivity", "Content not loaded, reloading...")
            reloadContent()
            return
        }
        
        Log.d("BasicMainActivity", "Opening Live TV with ${ContentCache.liveChannels.size} channels")
        val intent = Intent(this, LiveTvCategoriesActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Has three outcomes. The exact literal credential set builds sample content locally with no
     * network and stays on the dashboard. Any other complete credential set restarts loading
     * through LoadingActivity and finishes this screen. Missing credentials go to login.
     */
    private fun reloadContent() {
        val preferencesManager = PreferencesManager(this)
        val (serverUrl, username, password) = preferencesManager.getSavedCredentials()
        
        if (serverUrl == "demo.server.com" && username == "demo" && password == "demo") {
            // Load ENHANCED demo data immediately
            loadEnhancedDemoDataForMainActivity()
        } else if (serverUrl != null && username != null && password != null) {
            val intent = Intent(this, LoadingActivity::class.java).apply {
                putExtra("server_url", serverUrl)
                putExtra("username", username)
                putExtra("password", password)
            }
            startActivity(intent)
            finish()
        } else {
            Log.w("BasicMainActivity", "No credentials found. Please login again.")
            showLoginScreen()
        }
    }
    
    /**
     * Builds a small fixed sample set of six channels and two movies with an empty series list,
     * then caches, saves and marks it valid in the same order as the enhanced loader.
     */
    private fun loadDemoDataForMainActivity() {
        val sampleChannels = listOf(
            Channel("1", "AR | Bein Sports 1 HD", "https://demo.stream/beinsports1", "", "AR | ARAB SPORT", null, 1, null),
            Channel("2", "AR | Bein Sports 2 HD", "https://demo.stream/beinsports2", "", "AR | ARAB SPORT", null, 1, null),
            Channel("3", "US | ESPN HD", "https://demo.stream/espn", "", "US | USA SPORT", null, 1, null),
            Channel("4", "US | Fox Sports HD", "https://demo.stream/foxsports", "", "US | USA SPORT", null, 1, null),
            Channel("5", "VIP | Sky Sports HD", "https://demo.stream/skysports", "", "VIP | PREMIUM SPORT", null, 1, null),
            Channel("6", "UK | BBC One HD", "https://demo.stream/bbcone", "", "UK | ENTERTAINMENT", null, 1, null)
        )
        
        val sampleMovies = listOf(
            Channel("101", "Action Movie 1", "https://demo.stream/movie1", "", "Action", null, 1, null),
            Channel("102", "Comedy Movie 1", "https://demo.stream/movie2", "", "Comedy", null, 1, null)
        )
        
        // Caching happens before saveToDisk so the save has the new lists to write, and the
        // validity flag is set last, once a disk copy has been written.
        ContentCache.cacheContent(sampleChannels, sampleMovies, emptyList())
        
        // SAVE TO DISK CACHE for future use
        Log.d("BasicMainActivity", "💾 Saving demo data to disk cache...")
        ContentCache.saveToDisk(this)
        PreferencesManager(this).markContentCacheValid()
        
        updateContentCounts()
        Log.d("BasicMainActivity", "✅ Demo data loaded and cached: ${sampleChannels.size} channels")
    }
    
    /**
     * Builds four groups of live channels plus movie and series lists from fixed name tables. It
     * stores them through the same cache, save and mark-valid sequence used by the background
     * refresh, then refreshes the counts.
     */
    private fun loadEnhancedDemoDataForMainActivity() {
        val sampleChannels = mutableListOf<Channel>()
        val sampleMovies = mutableListOf<Channel>()
        val sampleSeries = mutableListOf<Channel>()
        
        // SPORTS CHANNELS - Enhanced Demo Data
        val sportsChannelNames = listOf(
            "AR | Bein Sports 1 HD", "AR | Bein Sports 2 HD", "AR | Bein Sports 3 HD", "AR | Bein Sports 4 HD",
            "AR | Bein Sports 5 HD", "AR | Bein Sports 6 HD", "AR | Bein Sports 7 HD", "AR | Bein Sports 8 HD",
            "US | ESPN HD", "US | ESPN 2 HD", "US | Fox Sports 1 HD", "US | Fox Sports 2 HD",
            "UK | Sky Sports Main Event HD", "UK | Sky Sports Premier League HD", "UK | Sky Sports Football HD",
            "VIP | Eurosport 1 HD", "VIP | Eurosport 2 HD", "VIP | NBA TV HD", "VIP | NFL Network HD"
        )
        
        // Each id is a group prefix plus a 1-based index, so ids stay distinct across groups; for
        // example, the first sports name gets sport_1 and the first entertainment name gets ent_1.
        sportsChannelNames.forEachIndexed { index, channelName ->
            val id = "sport_${index + 1}"
            val url = "https://demo.stream/sport${index + 1}"
            // The first matching prefix wins. A name with none of the three prefixes, such as the
            // ones starting "VIP |", falls to the premium category.
            val category = when {
                channelName.contains("AR |") -> "AR | ARAB SPORT"
                channelName.contains("US |") -> "US | USA SPORT"
                channelName.contains("UK |") -> "UK | UK SPORT"
                else -> "VIP | PREMIUM SPORT"
            }
            sampleChannels.add(Channel(id, channelName, url, "", category, null, 1, null))
        }
        
        // ENTERTAINMENT CHANNELS
        val entertainmentChannels = listOf(
            "UK | BBC One HD", "UK | BBC Two HD", "UK | ITV HD", "UK | Channel 4 HD", "UK | Channel 5 HD",
            "US | CNN HD", "US | Fox News HD", "US | NBC HD", "US | CBS HD", "US | ABC HD",
            "AR | MBC 1 HD", "AR | MBC 2 HD", "AR | MBC 4 HD", "AR | Al Jazeera HD", "AR | Dubai TV HD",
            "FR | TF1 HD", "FR | France 2 HD", "FR | M6 HD", "DE | ZDF HD", "DE | RTL HD"
        )
        
        entertainmentChannels.forEachIndexed { index, channelName ->
            val id = "ent_${index + 1}"
            val url = "https://demo.stream/ent${index + 1}"
            // Names carrying the "DE |" prefix match none of the four tests and land in the else
            // branch.
            val category = when {
                channelName.contains("UK |") -> "UK | ENTERTAINMENT"
                channelName.contains("US |") -> "US | ENTERTAINMENT"
                channelName.contains("AR |") -> "AR | ENTERTAINMENT"
                channelName.contains("FR |") -> "FR | ENTERTAINMENT"
                else -> "DE | ENTERTAINMENT"
            }
            sampleChannels.add(Channel(id, channelName, url, "", category, null, 1, null))
        }
        
        // NEWS CHANNELS
        val newsChannels = listOf(
            "NEWS | CNN International HD", "NEWS | BBC World News HD", "NEWS | Al Jazeera English HD",
            "NEWS | France 24 HD", "NEWS | DW English HD", "NEWS | RT HD", "NEWS | Sky News HD",
            "NEWS | Fox News HD", "NEWS | MSNBC HD", "NEWS | Bloomberg HD"
        )
        
        newsChannels.forEachIndexed { index, channelName ->
            val id = "news_${index + 1}"
            val url = "https://demo.stream/news${index + 1}"
            sampleChannels.add(Channel(id, channelName, url, "", "NEWS | INTERNATIONAL", null, 1, null))
        }
        
        // KIDS CHANNELS
        val kidsChannels = listOf(
            "KIDS | Cartoon Network HD", "KIDS | Disney Channel HD", "KIDS | Nickelodeon HD",
            "KIDS | Disney Junior HD", "KIDS | Nick Jr HD", "KIDS | Boomerang HD", "KIDS | Baby TV HD"
        )
        
        kidsChannels.forEachIndexed { index, channelName ->
            val id = "kids_${index + 1}"
            val url = "https://demo.stream/kids${index + 1}"
            sampleChannels.add(Channel(id, channelName, url, "", "KIDS | CHILDREN", null, 1, null))
        }
        
        // MOVIES - Enhanced Demo Data
        val movieNames = listOf(
            "Avatar: The Way of Water", "Top Gun: Maverick", "Black Panther: Wakanda Forever",
            "Doctor Strange in the Multiverse of Madness", "Minions: The Rise of Gru", "Thor: Love and Thunder",
            "Jurassic World Dominion", "Lightyear", "Nope", "Bullet Train", "The Batman", "Uncharted",
            "Sonic the Hedgehog 2", "Fantastic Beasts: The Secrets of Dumbledore", "Morbius", "The Northman",
            "Everything Everywhere All at Once", "The Bad Guys", "Ambulance", "Sonic the Hedgehog",
            "Spider-Man: No Way Home", "Eternals", "Dune", "No Time to Die", "Venom: Let There Be Carnage",
            "Fast & Furious 9", "Black Widow", "Cruella", "A Quiet Place Part II", "Godzilla vs. Kong",
            "Wonder Woman 1984", "Soul", "Mulan", "Tenet", "Birds of Prey", "Bad Boys for Life",
            "1917", "Joker", "Avengers: Endgame", "Captain Marvel", "Shazam!", "Us", "Glass", "Aquaman",
            "Bohemian Rhapsody", "Venom", "A Star Is Born", "Mission: Impossible - Fallout", "Incredibles 2",
            "Deadpool 2", "Black Panther", "Avengers: Infinity War", "Ready Player One"
        )
        
        val movieCategories = listOf(
            "MULTI-LANG| TOP 2025 MOVIES", "MULTI-LANG| TOP 2024 MOVIES", "MULTI-LANG| TOP 2023 MOVIES",
            "MULTI-LANG| ACTION", "MULTI-LANG| COMEDY", "MULTI-LANG| DRAMA", "MULTI-LANG| THRILLER",
            "MULTI-LANG| HORROR", "MULTI-LANG| SCI-FI", "MULTI-LANG| ANIMATION", "MULTI-LANG| ROMANCE"
        )
        
        // The fourth Channel argument receives the built logo string here, while the channel
        // groups pass an empty string in that slot.
        movieNames.forEachIndexed { index, movieName ->
            val id = "movie_${index + 1}"
            val url = "https://demo.stream/movie${index + 1}"
            // Categories cycle by index modulo the 11 entries. Index 0 takes the first category,
            // index 11 wraps back to the first, and index 14 takes the fourth, since 14 % 11 = 3.
            val category = movieCategories[index % movieCategories.size]
            val logo = "https://image.tmdb.org/t/p/w500/movie${index + 1}.jpg"
            sampleMovies.add(Channel(id, movieName, url, logo, category, null, 1, null))
        }
        
        // TV SERIES - Enhanced Demo Data
        val seriesNames = listOf(
            "Game of Thrones", "Breaking Bad", "The Walking Dead", "Stranger Things", "The Crown",
            "House of Cards", "Orange Is the New Black", "Narcos", "Better Call Saul", "Westworld",
            "The Mandalorian", "The Witcher", "Ozark", "Money Heist", "Dark", "Mindhunter",
            "Black Mirror", "The Boys", "Euphoria", "Succession", "The Office", "Friends",
            "How I Met Your Mother", "The Big Bang Theory", "Modern Family", "Brooklyn Nine-Nine",
            "Parks and Recreation", "Sherlock", "Peaky Blinders", "Vikings", "The Sopranos",
            "Lost", "Prison Break", "24", "Homeland", "Dexter", "True Detective", "Fargo",
            "Better Things", "Atlanta", "Barry", "Veep", "Silicon Valley", "Curb Your Enthusiasm",
            "The Marvelous Mrs. Maisel", "Fleabag", "The Handmaid's Tale", "This Is Us", "Grey's Anatomy"
        )
        
        // Every series shares one category. The url and logo strings are numbered from 1 like the
        // other groups.
        seriesNames.forEachIndexed { index, seriesName ->
            val id = "series_${index + 1}"
            val url = "https://demo.stream/series${index + 1}"
            val logo = "https://image.tmdb.org/t/p/w500/series${index + 1}.jpg"
            sampleSeries.add(Channel(id, seriesName, url, logo, "MULTI-LANG| TV SERIES", null, 1, null))
        }
        
        // CACHE ALL ENHANCED DEMO DATA
        ContentCache.cacheContent(sampleChannels, sampleMovies, sampleSeries)
        
        // SAVE TO DISK CACHE for future use
        Log.d("BasicMainActivity", "💾 Saving enhanced demo data to disk cache...")
        ContentCache.saveToDisk(this)
        PreferencesManager(this).markContentCacheValid()
        
        updateContentCounts()
        Log.d("BasicMainActivity", "✅ Enhanced demo data loaded: ${sampleChannels.size} channels, ${sampleMovies.size} movies, ${sampleSeries.size} series")
    }
    
    /**
     * Unlike the other guarded cards, this one checks only the movie list. When it is empty, it
     * reloads from disk on the IO dispatcher and opens the movie screen only if movies appear.
     * Otherwise it just logs, and the user stays on the dashboard with no visible message.
     */
    private fun openMovies() {
        Log.d("BasicMainActivity", "🎬 Opening movies screen...")
        Log.d("BasicMainActivity", "🎬 Current movies count: ${ContentCache.movies.size}")
        
        // If movies cache is empty, try to reload from disk first
        if (ContentCache.movies.isEmpty()) {
            Log.w("BasicMainActivity", "🎬 Movies list is empty - checking if reload needed")
            
            // Try to reload from disk cache first (fast)
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    ContentCache.loadFromDisk(this@BasicMainActivity)
                    
                    // The check and startActivity switch back to the main dispatcher because views
                    // and activity launches belong on the main thread.
                    withContext(Dispatchers.Main) {
                        if (ContentCache.movies.isNotEmpty()) {
                            Log.d("BasicMainActivity", "🎬 Movies loaded from disk: ${ContentCache.movies.size}")
                            updateContentCounts()
                            val intent = Intent(this@BasicMainActivity, MovieCategoriesActivity::class.java)
                            startActivity(intent)
                        } else {
                            Log.w("BasicMainActivity", "🎬 No movies found even after disk reload")
                            // Show loading message instead of opening empty screen
                            Log.w("BasicMainActivity", "Loading movies... Please wait and try again.")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("BasicMainActivity", "🎬 Failed to reload movies from disk", e)
                    withContext(Dispatchers.Main) {
                        Log.w("BasicMainActivity", "Loading movies... Please wait and try again.")
                    }
                }
            }
            return
        }
        
        val intent = Intent(this, MovieCategoriesActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Two guards apply. With no content at all, reloadContent may leave this screen. With content
     * but an empty series list, it only logs and stays put.
     */
    private fun openSeries() {
        if (!ContentCache.hasContent()) {
            Log.w("BasicMainActivity", "Content not loaded, reloading...")
            reloadContent()
            return
        }
        
        if (ContentCache.series.isEmpty()) {
            Log.w("BasicMainActivity", "No series available - showing message")
            Log.w("BasicMainActivity", "No TV series available. Please check your subscription or reload content.")
            return
        }
        
        Log.d("BasicMainActivity", "Opening Series with ${ContentCache.series.size} series")
        val intent = Intent(this, SeriesCategoriesActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Playlists, EPG and settings open directly, with none of the content checks the other cards
     * make.
     */
    private fun openPlaylists() {
        val intent = Intent(this, PlaylistManagementActivity::class.java)
        startActivity(intent)
    }
    
    private fun openEpg() {
        val intent = Intent(this, EpgActivity::class.java)
        startActivity(intent)
    }
    
    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Update content cache in background (silent refresh)
     */
    private suspend fun updateContentInBackground(serverUrl: String, username: String, password: String) {
        // Fetches live channels, movies and series one after another on the IO dispatcher. An
        // exception in any fetch skips the rest and is only logged, leaving the old cache
        // untouched. Results are applied on the main dispatcher, so the count labels can be
        // updated directly.
        withContext(Dispatchers.IO) {
            try {
                Log.d("BasicMainActivity", "🔄 Starting background content update...")
                val parser = PlaylistParser()
                
                // This Playlist only carries the connection details for the three parser calls; it
                // is not stored anywhere in this class.
                val playlist = Playlist(
                    id = 1L,
                    name = "Background Update",
                    url = serverUrl,
                    type = PlaylistType.XTREAM,
                    username = username,
                    password = password
                )
                
                val newChannels = parser.parseXtreamLiveChannels(playlist)
                val newMovies = parser.parseXtreamMovies(playlist)
                val newSeries = parser.parseXtreamSeries(playlist)
                
                withContext(Dispatchers.Main) {
                    // The cache is replaced when at least one list is non-empty. For example, 0
                    // channels, 10 movies and 0 series replaces everything, leaving the live and
                    // series lists empty.
                    if (newChannels.isNotEmpty() || newMovies.isNotEmpty() || newSeries.isNotEmpty()) {
                        Log.d("BasicMainActivity", "✅ Background update successful - updating cache")
                        ContentCache.cacheContent(newChannels, newMovies, newSeries)
                        ContentCache.saveToDisk(this@BasicMainActivity)
                        PreferencesManager(this@BasicMainActivity).markContentCacheValid()
                        updateContentCounts()
                        Log.d("BasicMainActivity", "🔄 Background update completed - ${ContentCache.liveChannels.size} channels, ${ContentCache.movies.size} movies, ${ContentCache.series.size} series")
                    } else {
                        // Reached when all three fetched lists are empty; the memory cache, the
                        // disk copy and the validity flag all stay as they were.
                        Log.w("BasicMainActivity", "⚠️ Background update failed - playlist is null")
                    }
                }
            } catch (e: Exception) {
                Log.e("BasicMainActivity", "💥 Background update error: ${e.message}")
            }
        }
    }
}
