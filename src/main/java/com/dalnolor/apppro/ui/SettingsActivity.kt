/*
 * Shows the saved login, counts of cached content and the subscription status for the current
 * server, and offers refresh and logout actions laid out for D-pad use. onCreate binds every view
 * first, wires the buttons, then fills three sections in turn: credentials from
 * PreferencesManager, counts from the shared ContentCache, and subscription data fetched through
 * PlaylistParser on an IO coroutine tied to this activity's lifecycle. Refresh and logout each go
 * through a confirmation dialog. Each clears both the memory and disk caches, then starts a fresh
 * task (LoadingActivity or PlaylistManagementActivity) that replaces this screen.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings Activity for managing user account and application settings
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any loader runs; reading it earlier would throw because it is
     * lateinit.
     */
    private lateinit var prefsManager: PreferencesManager

    // UI Components
    private lateinit var tvServerUrl: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvConnectionStatus: TextView
    private lateinit var tvExpiryDate: TextView
    private lateinit var tvTimeRemaining: TextView
    private lateinit var tvMaxConnections: TextView
    private lateinit var tvActiveConnections: TextView
    private lateinit var tvLiveCount: TextView
    private lateinit var tvMoviesCount: TextView
    private lateinit var tvSeriesCount: TextView
    /**
     * The two actions are CardViews so that the focus handler can raise their cardElevation; the
     * back button is a plain ImageView and only scales.
     */
    private lateinit var btnRefresh: CardView
    private lateinit var btnLogout: CardView
    private lateinit var backButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        prefsManager = PreferencesManager(this)

        // Must run first, because setupButtons and all three loaders touch lateinit views that are
        // only assigned here.
        initializeViews()
        setupButtons()
        loadAccountInfo()
        loadContentStats()
        // Returns as soon as the coroutine is launched, so the four subscription fields keep their
        // layout text until the network call finishes.
        loadSubscriptionInfo()
    }

    /**
     * Initialize all view components
     */
    private fun initializeViews() {
        tvServerUrl = findViewById(R.id.tv_server_url)
        tvUsername = findViewById(R.id.tv_username)
        tvConnectionStatus = findViewById(R.id.tv_connection_status)
        tvExpiryDate = findViewById(R.id.tv_expiry_date)
        tvTimeRemaining = findViewById(R.id.tv_time_remaining)
        tvMaxConnections = findViewById(R.id.tv_max_connections)
        tvActiveConnections = findViewById(R.id.tv_active_connections)
        tvLiveCount = findViewById(R.id.tv_live_count)
        tvMoviesCount = findViewById(R.id.tv_movies_count)
        tvSeriesCount = findViewById(R.id.tv_series_count)
        btnRefresh = findViewById(R.id.btn_refresh)
        btnLogout = findViewById(R.id.btn_logout)
        backButton = findViewById(R.id.back_button)
    }

    /**
     * Setup button click listeners and Fire TV D-pad navigation
     */
    private fun setupButtons() {
        // D-pad center and Enter also arrive here, because the key listener in
        // setupFireTVNavigation calls performClick.
        btnRefresh.setOnClickListener {
            showRefreshConfirmationDialog()
        }

        btnLogout.setOnClickListener {
            showLogoutConfirmation()
        }

        backButton.setOnClickListener {
            finish()
        }

        // Setup Fire TV D-pad navigation and focus
        setupFireTVNavigation()
    }

    /**
     * Load account information from saved credentials
     */
    private fun loadAccountInfo() {
        // The credentials triple is destructured only after the validity check; the password slot
        // is ignored because this section does not display it.
        if (prefsManager.hasValidCredentials()) {
            val (serverUrl, username, _) = prefsManager.getSavedCredentials()
            tvServerUrl.text = serverUrl
            tvUsername.text = username
            tvConnectionStatus.text = "Connected"
            tvConnectionStatus.setTextColor(getColor(R.color.teal_200))
        } else {
            tvServerUrl.text = "Not connected"
            tvUsername.text = "Not logged in"
            tvConnectionStatus.text = "Disconnected"
            tvConnectionStatus.setTextColor(getColor(R.color.md_theme_error))
        }
    }

    /**
     * Load content statistics from ContentCache
     */
    private fun loadContentStats() {
        // With nothing cached, all three counters show "0" rather than staying blank.
        if (ContentCache.hasContent()) {
            val liveChannels = ContentCache.liveChannels
            val movies = ContentCache.movies
            val series = ContentCache.series

            // Count live channels, and movies/series recognised by category or URL path
            val liveCount = liveChannels.count { it.isLive }
            // An item in movies counts only if it is not live and either its category contains
            // "movie" in any case or its URL has a "/movie/" segment. For example, category
            // "Movies HD" counts, while a null category with a ".../series/..." URL does not, so
            // the shown number can be below the list size.
            val movieCount = movies.count {
                !it.isLive && (it.category?.contains("movie", ignoreCase = true) == true ||
                    it.url.contains("/movie/"))
            }
            // Same rule as movies, keyed on "series" in the category or "/series/" in the URL.
            val seriesCount = series.count {
                !it.isLive && (it.category?.contains("series", ignoreCase = true) == true ||
                    it.url.contains("/series/"))
            }

            tvLiveCount.text = liveCount.toString()
            tvMoviesCount.text = movieCount.toString()
            tvSeriesCount.text = seriesCount.toString()
        } else {
            tvLiveCount.text = "0"
            tvMoviesCount.text = "0"
            tvSeriesCount.text = "0"
        }
    }

    /**
     * Load subscription information from Xtream API
     */
    private fun loadSubscriptionInfo() {
        // Without credentials no network call is made and every subscription field reads
        // "Unavailable".
        if (!prefsManager.hasValidCredentials()) {
            setSubscriptionInfoUnavailable()
            return
        }

        // lifecycleScope cancels the coroutine when the activity is destroyed; after withContext
        // returns, the code resumes on the main thread, so the view updates below are made there.
        lifecycleScope.launch {
            try {
                val (serverUrl, username, password) = prefsManager.getSavedCredentials()

                val parser = PlaylistParser()
                // This Playlist only carries the saved credentials to the parser as an XTREAM
                // source; a null server URL is passed as an empty string.
                val testPlaylist = Playlist(
                    name = "Current",
                    url = serverUrl ?: "",
                    type = PlaylistType.XTREAM,
                    username = username,
                    password = password
                )

                // The request runs on the IO dispatcher; a null result is treated the same as a
                // failure and shows "Unavailable".
                val userInfo = withContext(Dispatchers.IO) {
                    parser.getXtreamUserInfo(testPlaylist)
                }

                if (userInfo != null) {
                    // Parse expiry date
                    val expDateSeconds = userInfo.optLong("exp_date", 0)
                    if (expDateSeconds > 0) {
                        // Seconds to milliseconds in Long arithmetic, e.g. 1,700,000,000 s becomes
                        // 1,700,000,000,000 ms for Date and the remaining-time math.
                        val expDateMillis = expDateSeconds * 1000
                        val expDate = Date(expDateMillis)

                        // Format the date
                        val dateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
                        tvExpiryDate.text = dateFormat.format(expDate)

                        // Calculate time remaining
                        val now = System.currentTimeMillis()
                        val remainingMs = expDateMillis - now

                        if (remainingMs > 0) {
                            // Whole days, then the leftover hours. E.g. remainingMs 277,200,000
                            // gives 277,200,000 / 86,400,000 = 3 days, and the remainder
                            // 18,000,000 / 3,600,000 = 5 hours.
                            val days = remainingMs / (1000 * 60 * 60 * 24)
                            val hours = (remainingMs % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)

                            if (days > 0) {
                                tvTimeRemaining.text = "$days days, $hours hours"
                                // Colour by days left: more than 7 is teal, 2 to 7 is orange,
                                // exactly 1 is the error colour.
                                tvTimeRemaining.setTextColor(
                                    if (days > 7) getColor(R.color.teal_200)
                                    else if (days > 1) getColor(R.color.fire_orange)
                                    else getColor(R.color.md_theme_error)
                                )
                            } else if (hours > 0) {
                                tvTimeRemaining.text = "$hours hours"
                                tvTimeRemaining.setTextColor(getColor(R.color.md_theme_error))
                            } else {
                                tvTimeRemaining.text = "Expired"
                                tvTimeRemaining.setTextColor(getColor(R.color.md_theme_error))
                            }
                        } else {
                            tvTimeRemaining.text = "Expired"
                            tvTimeRemaining.setTextColor(getColor(R.color.md_theme_error))
                        }
                    } else {
                        tvExpiryDate.text = "No expiry date"
                        tvTimeRemaining.text = "Unlimited"
                        tvTimeRemaining.setTextColor(getColor(R.color.teal_200))
                    }

                    // Get connection info
                    val maxConnections = userInfo.optString("max_connections", "Unknown")
                    val activeConnections = userInfo.optString("active_cons", "Unknown")

                    tvMaxConnections.text = maxConnections
                    tvActiveConnections.text = activeConnections
                } else {
                    setSubscriptionInfoUnavailable()
                }
            } catch (e: Exception) {
                // Any exception from the credentials, the parser or date formatting is logged and
                // turns the section to "Unavailable" instead of crashing the screen.
                android.util.Log.e("SettingsActivity", "Failed to load subscription info", e)
                setSubscriptionInfoUnavailable()
            }
        }
    }

    /**
     * Set subscription info to unavailable state
     */
    private fun setSubscriptionInfoUnavailable() {
        // Only the subscription fields change; the connection status set by loadAccountInfo is
        // left as it was.
        tvExpiryDate.text = "Unavailable"
        tvTimeRemaining.text = "Unavailable"
        tvMaxConnections.text = "Unavailable"
        tvActiveConnections.text = "Unavailable"
    }

    /**
     * Show confirmation dialog before refreshing content
     */
    private fun showRefreshConfirmationDialog() {
        // OK runs performContentRefresh; Cancel passes a null listener, so it only dismisses the
        // dialog.
        AlertDialog.Builder(this)
            .setTitle("Refresh Content")
            .setMessage("This will reload all content from the server including live channels, movies, and series. This may take a few moments. Do you want to continue?")
            .setPositiveButton("OK") { _, _ ->
                performContentRefresh()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Perform actual content refresh
     */
    private fun performContentRefresh() {
        android.util.Log.d("SettingsActivity", "Refreshing content...")
        // Without valid credentials the refresh only logs an error; the dialog has already closed
        // and the screen stays as it is.
        if (prefsManager.hasValidCredentials()) {
            val credentials = prefsManager.getSavedCredentials()
            val serverUrl = credentials.first
            val username = credentials.second
            val password = credentials.third

            // Clear cache and refetch content
            ContentCache.clearCache()
            // Both the in-memory and disk caches are emptied before the reload starts, so no
            // content from before survives it.
            ContentCache.clearDiskCache(this)

            // Navigate to loading activity to reload content
            val intent = Intent(this, LoadingActivity::class.java)
            // The receiving activity must read these same extra keys: "server_url", "username" and
            // "password".
            intent.putExtra("server_url", serverUrl)
            intent.putExtra("username", username)
            intent.putExtra("password", password)
            // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so Back cannot
            // return to this screen or to the content screens behind it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        } else {
            android.util.Log.e("SettingsActivity", "No valid credentials for refresh")
        }
    }

    /**
     * Refresh subscription information
     */
    private fun refreshSubscriptionInfo() {
        android.util.Log.d("SettingsActivity", "Refreshing subscription info...")
        loadSubscriptionInfo()
    }

    /**
     * Show logout confirmation dialog
     */
    private fun showLogoutConfirmation() {
        // Logout runs only from the positive button; Cancel just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Logout Confirmation")
            .setMessage("Are you sure you want to logout? This will clear your saved credentials and return you to the login screen.")
            .setPositiveButton("Logout") { _, _ ->
                performLogout()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Setup Fire TV D-pad navigation and focus handling
     */
    private fun setupFireTVNavigation() {
        // Array of focusable views for easier management
        val focusableViews = arrayOf(
            backButton,
            btnRefresh,
            btnLogout
        )

        // Setup focus change listeners with visual feedback
        focusableViews.forEach { view ->
            view.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Scale up focused elements with smooth animation
                    v.animate()
                        .scaleX(1.1f)
                        .scaleY(1.1f)
                        .setDuration(200)
                        .start()

                    // Add elevation for better visibility
                    if (v is CardView) {
                        // Focused cards rise from 6 to 12 elevation; the unfocus branch restores
                        // 6, so the layout's default elevation is replaced after the first focus
                        // change.
                        v.cardElevation = 12f
                    }
                } else {
                    // Scale down when losing focus
                    v.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(200)
                        .start()

                    // Reduce elevation
                    if (v is CardView) {
                        v.cardElevation = 6f
                    }
                }
            }

            // Handle D-pad center button and Enter key presses
            view.setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Only key-down events are acted on; key-up events and all other keys return
                    // false and pass on to the default handling.
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            // Animate button press
                            v.animate()
                                .scaleX(0.95f)
                                .scaleY(0.95f)
                                .setDuration(100)
                                .withEndAction {
                                    // The press shrinks the view to 0.95 and then returns it to
                                    // 1.1, the focused size, rather than to 1.0.
                                    v.animate()
                                        .scaleX(1.1f)
                                        .scaleY(1.1f)
                                        .setDuration(100)
                                        .start()
                                }
                                .start()

                            // Trigger click action
                            v.performClick()
                            // performClick has already run while the press animation plays;
                            // returning true marks the key-down as consumed.
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
        }

        // Set up next focus navigation relationships
        backButton.nextFocusDownId = R.id.btn_refresh

        // Together with the lines around it, this forms a down cycle: back → refresh → logout →
        // back. Only refresh and logout define an up target.
        btnRefresh.nextFocusUpId = R.id.back_button
        btnRefresh.nextFocusDownId = R.id.btn_logout

        btnLogout.nextFocusUpId = R.id.btn_refresh
        btnLogout.nextFocusDownId = R.id.back_button

        // Set initial focus to back button for consistent navigation
        backButton.requestFocus()
    }

    /**
     * Perform logout: clear credentials and cache, return to playlist management
     */
    private fun performLogout() {
        // The active playlist stays saved but inactive, as a disconnect leaves it, so that Connect
        // on the playlist home reconnects it.
        prefsManager.getActivePlaylist()?.let { prefsManager.savePlaylist(it.copy(isActive = false)) }

        // Clear saved credentials
        prefsManager.clearCredentials()

        // Clear content cache
        ContentCache.clearCache()
        // Same two-level cache clear as refresh, so no content from the previous login is left on
        // the device.
        ContentCache.clearDiskCache(this)

        android.util.Log.d("SettingsActivity", "Logged out successfully")

        // Return to playlist management
        val intent = Intent(this, PlaylistManagementActivity::class.java)
        // Clearing the task keeps Back from leading into the content screens after logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
