/*
 * Shows the saved playlists, app identity, device MAC and key, and a panel driven by remote config
 * on one screen, and routes the user to add, connect to or remove a playlist. onCreate wires
 * everything in a fixed order: views are bound first, then the adapter, remote config, device
 * info, listeners and finally the list contents. Connecting stores the chosen playlist as active
 * with its credentials, wipes both content caches and hands off to LoadingActivity. Removing a
 * playlist clears credentials and caches only when it was the active one, then rebuilds the list.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dalnolor.apppro.R
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.DeviceInfoManager
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.utils.RemoteConfigManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistManagementActivity : AppCompatActivity() {
    
    /**
     * Created in onCreate before loadPlaylists runs. It is the single store that the list reads
     * from and that the connect and remove paths write to.
     */
    private lateinit var prefsManager: PreferencesManager
    /**
     * Built empty in setupPlaylistsRecycler. loadPlaylists fills it later through updatePlaylists,
     * so the recycler setup must run before the first load.
     */
    private lateinit var playlistAdapter: PlaylistAdapter
    /**
     * All views are lateinit and assigned in initViews; touching any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appNameText: TextView
    private lateinit var appIconImage: ImageView
    private lateinit var qrCodeImage: ImageView
    private lateinit var qrInstructionsText: TextView
    private lateinit var setupUrlText: TextView
    private lateinit var macAddressText: TextView
    private lateinit var deviceKeyText: TextView
    private lateinit var marketingText: TextView
    private lateinit var pricingText: TextView
    private lateinit var versionText: TextView
    private lateinit var playlistsTitle: TextView
    private lateinit var playlistsRecycler: RecyclerView
    
    /**
     * The call order matters: initViews assigns every view that the later setup steps and async
     * callbacks write to, and the adapter exists before loadPlaylists feeds it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_management)
        
        prefsManager = PreferencesManager(this)
        checkAutoLogin()
        
        // 初始化 views
        initViews()
        
        // 設置播放列表、遠端配置、設備資訊和點擊事件
        setupPlaylistsRecycler()
        loadRemoteConfiguration()
        setupDeviceInfo()
        setupClickListeners()
        loadPlaylists()
    }
    /**
     * Only logs and never redirects, so every user lands on this screen whatever their saved
     * state.
     */
    private fun checkAutoLogin() {
        // 不自動跳轉，所有用戶都能看到 PlaylistManagement 介面
        Log.d("PlaylistManagement", "Playlist management activity - showing interface")
    }
    
    
    /**
     * Besides binding views, this requests the starting focus for D-pad navigation and fills in
     * the app name, icon and version.
     */
    private fun initViews() {
        // Initialize ALL UI components
        appNameText = findViewById(R.id.app_name_text)
        appIconImage = findViewById(R.id.app_icon_image)
        qrCodeImage = findViewById(R.id.qr_code_image)
        qrInstructionsText = findViewById(R.id.qr_instructions_text)
        setupUrlText = findViewById(R.id.setup_url_text)
        macAddressText = findViewById(R.id.mac_address_text)
        deviceKeyText = findViewById(R.id.device_key_text)
        marketingText = findViewById(R.id.marketing_text)
        pricingText = findViewById(R.id.pricing_text)
        versionText = findViewById(R.id.version_text)
        playlistsTitle = findViewById(R.id.playlists_title)
        playlistsRecycler = findViewById(R.id.playlists_recycler)
        
        // 確保添加卡片可以獲得焦點
        val addPlaylistCard = findViewById<CardView>(R.id.add_playlist_card)
        // post defers the focus request until the card is attached and laid out; a focus request
        // before that point may not stick.
        addPlaylistCard.post {
            addPlaylistCard.isFocusable = true
            addPlaylistCard.isFocusableInTouchMode = true
            addPlaylistCard.requestFocus()
            Log.d("PlaylistManagement", "Add Playlist card focus requested: ${addPlaylistCard.hasFocus()}")
        }
        
        // Set the version text from the package info
        versionText.text = "v" + getAppVersion()
        
        // Load app information programmatically
        try {
            // applicationInfo describes this app itself, so the label and icon shown are the ones
            // declared in its manifest.
            val packageInfo = applicationInfo
            val appName = packageManager.getApplicationLabel(packageInfo).toString()
            appNameText.text = appName
            
            // Set app icon
            appIconImage.setImageResource(packageInfo.icon)
            
        } catch (e: Exception) {
            // Fallback to default app name if retrieval fails
            appNameText.text = getString(R.string.app_name)
            // The fallback uses the string and launcher icon bundled in resources.
            appIconImage.setImageResource(R.mipmap.ic_launcher)
        }
    }
    
    /**
     * The marketing, pricing and QR sections toggle independently. The QR group appears only when
     * useCustomQrImage is true and the URL is non-empty, so useCustomQrImage = true with an empty
     * URL still hides all three QR views.
     */
    private fun loadRemoteConfiguration() {
        Log.d("PlaylistManagement", "🔄 Loading remote configuration...")
        RemoteConfigManager.loadConfiguration(this) { config ->
            Log.d("PlaylistManagement", "✅ Remote config loaded")
            
            // The callback thread is not assumed, so the view updates are posted to the UI thread.
            runOnUiThread {
                // Apply marketing text
                if (config.showMarketingText) {
                    marketingText.text = config.marketingText
                    marketingText.visibility = View.VISIBLE
                } else {
                    marketingText.visibility = View.GONE
                }
                
                // Apply pricing
                if (config.showPricing) {
                    pricingText.text = config.pricingText
                    pricingText.visibility = View.VISIBLE
                } else {
                    pricingText.visibility = View.GONE
                }
                
                // Apply QR code settings
                if (config.useCustomQrImage && config.customQrImageUrl.isNotEmpty()) {
                    qrInstructionsText.text = config.qrInstructions
                    setupUrlText.text = config.qrSetupUrl
                    qrCodeImage.visibility = View.VISIBLE
                    qrInstructionsText.visibility = View.VISIBLE
                    setupUrlText.visibility = View.VISIBLE
                    loadCustomQrImage(config.customQrImageUrl)
                } else {
                    qrCodeImage.visibility = View.GONE
                    qrInstructionsText.visibility = View.GONE
                    setupUrlText.visibility = View.GONE
                }
            }
        }
    }
    
    /**
     * Reads device info on the IO dispatcher so the lookups cannot stall the UI. lifecycleScope
     * cancels the job if the activity is destroyed first, so the main-thread update never runs
     * against dead views.
     */
    private fun setupDeviceInfo() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Get device information
            val macAddress = DeviceInfoManager.getMacAddress(this@PlaylistManagementActivity)
            val deviceKey = DeviceInfoManager.generateDeviceKey(this@PlaylistManagementActivity)

            // Views may only be changed on the main thread, so the results hop back here before
            // being shown.
            withContext(Dispatchers.Main) {
                // Update UI with device information
                macAddressText.text = macAddress
                deviceKeyText.text = deviceKey
            }
        }
    }
    
    private fun setupPlaylistsRecycler() {
        playlistAdapter = PlaylistAdapter(
            playlists = emptyList(),
            onConnectClick = { playlist -> handlePlaylistConnect(playlist) },
            onRemoveClick = { playlist -> handlePlaylistRemove(playlist) }
        )
        
        playlistsRecycler.apply {
            layoutManager = LinearLayoutManager(this@PlaylistManagementActivity)
            adapter = playlistAdapter
            // Makes the list reachable with a D-pad. FOCUS_AFTER_DESCENDANTS gives the rows first
            // claim on focus, and the recycler takes focus itself only when no row does.
            isFocusable = true
            isFocusableInTouchMode = true
            // 確保 RecyclerView 可以獲得焦點
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }
    
    /**
     * Reads the saved list again on each call. An empty list hides the title and recycler but
     * skips updatePlaylists, so the adapter keeps its old rows out of sight: after removing the
     * last playlist, the stale row is hidden rather than cleared.
     */
    private fun loadPlaylists() {
        val savedPlaylists = prefsManager.getSavedPlaylists()
        
        if (savedPlaylists.isNotEmpty()) {
            playlistsTitle.visibility = View.VISIBLE
            playlistsRecycler.visibility = View.VISIBLE
            playlistAdapter.updatePlaylists(savedPlaylists)
            Log.d("PlaylistManagement", "Loaded ${savedPlaylists.size} playlists")
        } else {
            playlistsTitle.visibility = View.GONE
            playlistsRecycler.visibility = View.GONE
            Log.d("PlaylistManagement", "No playlists found")
        }
    }
    
    /**
     * An active playlist skips reconnection and opens BasicMainActivity with the stored
     * credentials and cache. Any other playlist goes through the full connect path. finish keeps
     * Back from returning here.
     */
    private fun handlePlaylistConnect(playlist: PreferencesManager.XtreamPlaylist) {
        if (playlist.isActive) {
            // If already active, go directly to main content
            val intent = Intent(this, BasicMainActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            // Connect to the playlist
            connectToPlaylist(playlist)
        }
    }
    
    /**
     * Removal always goes through the confirmation dialog; only its positive button deletes
     * anything.
     */
    private fun handlePlaylistRemove(playlist: PreferencesManager.XtreamPlaylist) {
        showRemoveConfirmation(playlist)
    }
    
    
    private fun showDisconnectConfirmation(playlist: PreferencesManager.XtreamPlaylist) {
        AlertDialog.Builder(this)
            .setTitle("Disconnect Playlist")
            .setMessage("Are you sure you want to disconnect from this playlist?")
            .setPositiveButton("Disconnect") { _, _ -> disconnectPlaylist(playlist) }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    /**
     * Cancel has a null listener, so it just dismisses the dialog and leaves the playlist
     * untouched.
     */
    private fun showRemoveConfirmation(playlist: PreferencesManager.XtreamPlaylist) {
        AlertDialog.Builder(this)
            .setTitle("Remove Playlist")
            .setMessage("Are you sure you want to remove this playlist? This action cannot be undone.")
            .setPositiveButton("Remove") { _, _ -> removePlaylist(playlist) }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    /**
     * Step order: mark the playlist active, persist its credentials, drop the memory and disk
     * caches so content from the previous provider cannot appear, then start LoadingActivity with
     * the same server, user and password.
     */
    private fun connectToPlaylist(playlist: PreferencesManager.XtreamPlaylist) {
        Log.d("PlaylistManagement", "Connecting to playlist: ${playlist.name}")
        
        // Set as active playlist
        prefsManager.setActivePlaylist(playlist.id)
        
        // Save credentials from the selected playlist
        prefsManager.saveCredentials(playlist.serverUrl, playlist.username, playlist.password)
        
        // Clear existing cache (including disk cache) before connecting to new playlist
        ContentCache.clearCache()
        ContentCache.clearDiskCache(this)
        
        // Navigate to loading activity
        val intent = Intent(this, LoadingActivity::class.java).apply {
            // These extra keys are the contract with LoadingActivity and must match the names it
            // reads.
            putExtra("server_url", playlist.serverUrl)
            putExtra("username", playlist.username)
            putExtra("password", playlist.password)
        }
        startActivity(intent)
        // Finishing removes this screen from the back stack once loading starts.
        finish()
    }
    
    private fun disconnectPlaylist(playlist: PreferencesManager.XtreamPlaylist) {
        Log.d("PlaylistManagement", "Disconnecting from playlist: ${playlist.name}")
        
        // Deactivate the playlist
        val updatedPlaylist = playlist.copy(isActive = false)
        prefsManager.savePlaylist(updatedPlaylist)
        
        // Clear credentials
        prefsManager.clearCredentials()
        
        // Clear cache (including disk cache)
        ContentCache.clearCache()
        ContentCache.clearDiskCache(this)
        
        // Refresh the list
        loadPlaylists()
    }
    
    /**
     * The isActive check uses the flag on the object passed in, which reflects the state when the
     * row was last bound.
     */
    private fun removePlaylist(playlist: PreferencesManager.XtreamPlaylist) {
        Log.d("PlaylistManagement", "Removing playlist: ${playlist.name}")
        
        prefsManager.removePlaylist(playlist.id)
        
        // If this was the active playlist, clear credentials and cache
        if (playlist.isActive) {
            // Only the active playlist's removal touches credentials and caches, so deleting an
            // inactive entry leaves the current session as it is.
            prefsManager.clearCredentials()
            ContentCache.clearCache()
            ContentCache.clearDiskCache(this)
        }
        
        // Rebuilds the section from storage; if nothing is left, the title and list are hidden.
        loadPlaylists()
    }
    
    /**
     * The add card responds both to touch clicks and to remote-control keys, because a D-pad press
     * does not always arrive as a click.
     */
    private fun setupClickListeners() {
        // 添加播放列表卡片  
        findViewById<CardView>(R.id.add_playlist_card).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        
        // 添加按键事件监听器，处理确定键、返回键和菜单键
        val addPlaylistCard = findViewById<CardView>(R.id.add_playlist_card)
        // Acts on ACTION_DOWN only, so one press triggers once and not again on release. OK and
        // Enter open LoginActivity like a click, Back finishes the screen, and Menu only logs.
        addPlaylistCard.setOnKeyListener { _, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                        // 处理确定键
                        startActivity(Intent(this, LoginActivity::class.java))
                        return@setOnKeyListener true
                    }
                    android.view.KeyEvent.KEYCODE_BACK -> {
                        // 处理返回键
                        finish()
                        return@setOnKeyListener true
                    }
                    android.view.KeyEvent.KEYCODE_MENU -> {
                        // 處理菜單按鍵
                        Log.d("PlaylistManagementActivity", "Press OK to Add Playlist • Back to Exit")
                        return@setOnKeyListener true
                    }
                }
            }
            // Unhandled keys return false so the system still processes them, for example D-pad
            // moves to the next focusable view.
            false
        }
        
        // 确保添加卡片获得初始焦点
        addPlaylistCard.requestFocus()
        
        // 设置焦点变化监听器
        addPlaylistCard.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                Log.d("PlaylistManagement", "Add Playlist card focused - Press OK to add new IPTV provider")
            }
        }
        
        // QR Code image click - logs the setup URL
        qrCodeImage.setOnClickListener {
            // Reads the config currently held by RemoteConfigManager. A click only logs the URL,
            // and does so only when it is non-empty.
            val config = RemoteConfigManager.getConfig()
            if (config.qrSetupUrl.isNotEmpty()) {
                Log.d("PlaylistManagement", "QR Code clicked: ${config.qrSetupUrl}")
            }
        }
        
        // 让底部营销面板可以获得焦点
        val bottomPanel = findViewById<LinearLayout>(R.id.bottom_marketing_panel)
        // The ?. skips these settings when the layout has no panel with this id.
        bottomPanel?.apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }
    }
    
    /**
     * Glide shows the placeholder while loading and the error drawable if the download fails.
     * Those failures never reach the catch block, which handles only exceptions thrown while
     * starting the request, and then hides the whole QR group.
     */
    private fun loadCustomQrImage(imageUrl: String) {
        try {
            Glide.with(this)
                .load(imageUrl)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_close_clear_cancel)
                .into(qrCodeImage)
        } catch (e: Exception) {
            Log.e("PlaylistManagement", "Error loading custom QR image", e)
            // Fallback to hidden state
            qrCodeImage.visibility = View.GONE
            qrInstructionsText.visibility = View.GONE
            setupUrlText.visibility = View.GONE
        }
    }
    
    /**
     * Flags 0 fetch basic package info. A null versionName or a failed lookup both give "1.0", so
     * initViews shows "v1.0", while a versionName of "2.3" shows "v2.3".
     */
    private fun getAppVersion(): String {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

}
