/*
 * Plays one stream URL full screen with ExoPlayer and lets the user pin a video quality from a
 * popup menu. The URL and title come in through intent extras, and those extras also pick one of
 * three buffering profiles. One setup pass builds the HTTP source, track selector, load control
 * and player, then attaches a listener that logs playback state, video size and tracks. On a
 * playback error, the activity builds alternative URLs from the path segments of the failed URL
 * and tries them one at a time through a temporary listener, with the shared isRetrying flag
 * marking when an attempt is in progress. The quality menu and the manual selection share one
 * integer id scheme that packs the renderer, group and track indices, and the lifecycle callbacks
 * pause, resume and release the single player.
 */
package com.dalnolor.apppro.ui.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import android.widget.ImageButton
import android.widget.PopupMenu
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.video.VideoSize
import com.dalnolor.apppro.R

class PlayerActivity : FragmentActivity() {
    
    /**
     * createIntent writes the extras under these two keys, and onCreate reads the same keys first
     * before trying its other keys.
     */
    companion object {
        private const val EXTRA_STREAM_URL = "stream_url"
        private const val EXTRA_STREAM_TITLE = "stream_title"
        
        fun createIntent(context: Context, streamUrl: String, streamTitle: String): Intent {
            return Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_STREAM_URL, streamUrl)
                putExtra(EXTRA_STREAM_TITLE, streamTitle)
            }
        }
    }
    
    /**
     * The three lateinit fields are only assigned in onCreate (views) or initializePlayer (track
     * selector). Code that runs after an early return from onCreate must not touch them.
     */
    private lateinit var playerView: StyledPlayerView
    private lateinit var qualityButton: ImageButton
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * This stays null until setup finishes without an exception, and it is set back to null in
     * onDestroy, so every use goes through a null-safe call.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * This is true from the moment a fallback URL is prepared until its temporary listener sees
     * either an error or STATE_READY. While it is true, tryNextFallback refuses to start another
     * attempt.
     */
    private var isRetrying = false
    /**
     * This holds the index of the fallback URL tried most recently, and it is -1 before any
     * fallback has been tried.
     */
    private var currentFallbackIndex = -1
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        
        // Each extra is looked up under two keys. If neither URL key is present, onCreate returns
        // here after setContentView, so no player is built, exoPlayer stays null, and the later
        // lifecycle calls do nothing.
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL) ?: intent.getStringExtra("channel_url") ?: return
        val streamTitle = intent.getStringExtra(EXTRA_STREAM_TITLE) ?: intent.getStringExtra("channel_name") ?: "Unknown"

        // Check for preview transfer and fast startup flags
        val fromPreview = intent.getBooleanExtra("from_preview", false)
        // These flags only choose the buffering profile and the starting play state. The
        // playbackState value is only logged.
        val seamlessTransfer = intent.getBooleanExtra("seamless_transfer", false)
        val transferPosition = intent.getLongExtra("transfer_position", 0)
        val wasPlaying = intent.getBooleanExtra("was_playing", true)
        val playbackState = intent.getIntExtra("playback_state", 1)

        android.util.Log.d("PlayerActivity", "Starting playback: $streamTitle - $streamUrl")
        android.util.Log.d("PlayerActivity", "Seamless transfer: $seamlessTransfer, Position: $transferPosition, Was playing: $wasPlaying, State: $playbackState")
        
        // The views have to be found before setupQualityButton and initializePlayer run, because
        // both of them read these fields.
        playerView = findViewById(R.id.player_view)
        qualityButton = findViewById(R.id.quality_button)

        setupQualityButton()

        initializePlayer(streamUrl, fromPreview, seamlessTransfer, transferPosition, wasPlaying)
    }
    
    private fun initializePlayer(streamUrl: String, fromPreview: Boolean = false, seamlessTransfer: Boolean = false, transferPosition: Long = 0, wasPlaying: Boolean = true) {
        android.util.Log.d("PlayerActivity", "Initializing player for URL: $streamUrl")
        android.util.Log.d("PlayerActivity", "Seamless mode: $seamlessTransfer, Fast startup: $fromPreview")
        
        // Everything from here through the assignment to exoPlayer runs inside one try block, and
        // any exception makes the activity finish. The HTTP source waits up to 15 s to connect and
        // 30 s per read, and it follows redirects between http and https.
        try {
            // Create HTTP data source factory with more permissive settings for IPTV
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("ExoPlayerLib/2.18.0 (Linux; Android 10) FireIPTV/1.0")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000)
                .setAllowCrossProtocolRedirects(true)
                .setKeepPostFor302Redirects(true)
            
            // Create data source factory
            val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)
            
            // Create adaptive track selector for better quality switching
            trackSelector = DefaultTrackSelector(this, AdaptiveTrackSelection.Factory())
            // This sets no size or bitrate cap, so adaptive selection can pick any track. It gives
            // H.264 then H.265 preference when several video MIME types are offered.
            trackSelector.parameters = trackSelector.buildUponParameters()
                .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                .setMaxVideoBitrate(Int.MAX_VALUE)
                .setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265)
                .setForceLowestBitrate(false)
                .setForceHighestSupportedBitrate(false)
                .build()
            
            // Custom load control: buffering depends on how playback was started
            val loadControl = when {
                // The builder requires the min buffer to be at least both playback-start
                // thresholds, and the max to be at least the min (here 500 ≥ 250, 500 ≥ 500, 15000
                // ≥ 500). A change that breaks this ordering throws, which the catch turns into
                // finish().
                seamlessTransfer -> {
                    // Ultra-fast seamless transfer - minimal buffering for instant response
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                            500,   // Min buffer ms - minimal for instant start
                            15000, // Max buffer ms
                            250,   // Buffer for playback ms - instant playback start
                            500    // Buffer for playback after rebuffer ms - quick recovery
                        )
                        .setTargetBufferBytes(10 * 1024 * 1024) // 10MB
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build()
                }
                // The preview profile starts playback after 1 s of media. With no flags set, the
                // normal profile waits for 3 s, keeps up to 60 s buffered, and lets the 50 MB byte
                // target limit buffering as well as the durations.
                fromPreview -> {
                    // Standard fast mode
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                            2000,  // Min buffer ms
                            30000, // Max buffer ms
                            1000,  // Buffer for playback ms
                            2000   // Buffer for playback after rebuffer ms
                        )
                        .setTargetBufferBytes(20 * 1024 * 1024) // 20MB
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build()
                }
                else -> {
                    // Normal buffering for regular playback
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                            10000, // Min buffer ms
                            60000, // Max buffer ms
                            3000,  // Buffer for playback ms
                            5000   // Buffer for playback after rebuffer ms
                        )
                        .setTargetBufferBytes(50 * 1024 * 1024) // 50MB
                        .setPrioritizeTimeOverSizeThresholds(false)
                        .build()
                }
            }
            
            // Build ExoPlayer
            val player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(10000)
                .setSeekForwardIncrementMs(15000)
                .build()
                .apply {
                    // Set player view
                    playerView.player = this
                    // The player view is wired to the new player before the media item is set, so
                    // the controller (which uses the 10 s back and 15 s forward seek increments)
                    // drives this player.
                    playerView.useController = true
                    playerView.requestFocus()
                    
                    // Create and set media item with format detection
                    val mediaItem = createMediaItem(streamUrl)
                    // The MIME type set by createMediaItem decides which media source
                    // DefaultMediaSourceFactory builds for the URL.
                    setMediaItem(mediaItem)

                    // Handle seamless transfer or fast startup
                    when {
                        // The transfer and preview branches differ from the normal one only in
                        // taking the play state from wasPlaying, which defaults to true.
                        // transferPosition is only tested against zero and is never used as a seek
                        // target.
                        seamlessTransfer -> {
                            android.util.Log.d("PlayerActivity", "🚀 Ultra-fast seamless transfer - instant startup")
                            // Prepare and start instantly without any delays
                            prepare()
                            playWhenReady = wasPlaying // Restore previous play state
                        }
                        fromPreview && transferPosition > 0 -> {
                            android.util.Log.d("PlayerActivity", "🚀 Fast preview transfer - seeking to live edge")
                            // Still prepare the player with the new URL
                            prepare()
                            // Restore play state
                            playWhenReady = wasPlaying
                        }
                        else -> {
                            // Normal startup
                            prepare()
                            playWhenReady = true
                        }
                    }

                    // Always keep controls hidden - user can show/hide manually
                    playerView.hideController()
                    
                    // Reduce control timeout to 1 second for auto-hide
                    playerView.controllerShowTimeoutMs = 1000
                    
                    // Add listener to log playback state, quality and errors
                    addListener(object : Player.Listener {
                        // This listener stays attached for the life of the player, so it also
                        // receives the state changes and errors caused by fallback attempts.
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            android.util.Log.d("PlayerActivity", "Playback state changed: $playbackState")
                            when (playbackState) {
                                Player.STATE_READY -> {
                                    android.util.Log.d("PlayerActivity", "✅ Ready to play - Video format: ${videoFormat}")
                                    logCurrentQuality()
                                    logAvailableQualities()
                                }
                                Player.STATE_ENDED -> {
                                    android.util.Log.d("PlayerActivity", "Playback ended")
                                }
                                Player.STATE_BUFFERING -> {
                                    // The number logged here is the track selector's max video
                                    // bitrate, which stays Int.MAX_VALUE as set above unless the
                                    // parameters change. It is not a measured bandwidth.
                                    android.util.Log.d("PlayerActivity", "🔄 Buffering... Current bandwidth estimate: ${this@PlayerActivity.trackSelector.parameters.maxVideoBitrate}")
                                    logCurrentQuality()
                                }
                            }
                        }
                        
                        override fun onVideoSizeChanged(videoSize: VideoSize) {
                            android.util.Log.d("PlayerActivity", "📺 Video size changed: ${videoSize.width}x${videoSize.height}")
                            when {
                                // These buckets go by width, whereas getQualityLabel goes by
                                // height. For example, 1920x800 logs as 1080p here but is labelled
                                // "720p HD" in the menu.
                                videoSize.width >= 3840 -> android.util.Log.d("PlayerActivity", "🎬 4K/UHD content detected (${videoSize.width}x${videoSize.height})")
                                videoSize.width >= 1920 -> android.util.Log.d("PlayerActivity", "🎬 1080p content detected (${videoSize.width}x${videoSize.height})")
                                videoSize.width >= 1280 -> android.util.Log.d("PlayerActivity", "🎬 720p content detected (${videoSize.width}x${videoSize.height})")
                                else -> android.util.Log.d("PlayerActivity", "🎬 SD content detected (${videoSize.width}x${videoSize.height})")
                            }
                        }
                        
                        override fun onTracksChanged(tracks: Tracks) {
                            android.util.Log.d("PlayerActivity", "🔄 Available tracks changed")
                            logAvailableQualities()
                        }
                        
                        // streamUrl is the URL this setup pass started with, so fallback URLs are
                        // always derived from it and never from an earlier fallback.
                        override fun onPlayerError(error: PlaybackException) {
                            android.util.Log.e("PlayerActivity", "Playback error: ${error.message}")
                            android.util.Log.e("PlayerActivity", "Failed URL: $streamUrl")
                            
                            // Try different fallback approaches
                            tryFallbackStrategies(streamUrl)
                        }
                    })
                    
                    // playWhenReady keeps what the when block above set. The extra prepare() does
                    // not reload while the player is already past the idle state.
                    prepare()
                }
                
            // Fix the video surface size at 1920x1080
            playerView.videoSurfaceView?.let { surfaceView ->
                if (surfaceView is SurfaceView) {
                    // setFixedSize makes the surface buffer 1920x1080 whatever the view's size is.
                    // It applies only when the player view renders into a SurfaceView.
                    surfaceView.holder.setFixedSize(1920, 1080)
                }
            }

            // The player is stored only after every earlier step has succeeded.
            exoPlayer = player
                
        } catch (e: Exception) {
            // After finish(), onDestroy still runs, but exoPlayer is null at this point, so
            // nothing is released there.
            android.util.Log.e("PlayerActivity", "Error initializing player: ${e.message}")
            finish()
        }
    }
    
    /**
     * The branches are tested in order and the first match wins. Only the URL text is inspected,
     * with no request made to the server.
     */
    private fun createMediaItem(url: String): MediaItem {
        val mediaItemBuilder = MediaItem.Builder().setUri(url)
        
        when {
            url.contains(".m3u8") -> {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                android.util.Log.d("PlayerActivity", "HLS playlist detected: $url")
            }
            // endsWith is used here, so a URL such as ".../a.ts?token=x" misses this branch and is
            // tested by the later branches.
            url.endsWith(".ts") -> {
                mediaItemBuilder.setMimeType(MimeTypes.VIDEO_UNKNOWN)
                android.util.Log.d("PlayerActivity", "Transport stream detected: $url")
            }
            url.contains("/live/") && !url.contains(".ts") -> {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                android.util.Log.d("PlayerActivity", "Live HLS stream detected: $url")
            }
            url.contains(".mp4") -> {
                mediaItemBuilder.setMimeType(MimeTypes.VIDEO_MP4)
                android.util.Log.d("PlayerActivity", "MP4 stream detected: $url")
            }
            url.contains(".mkv") || url.contains(".avi") -> {
                mediaItemBuilder.setMimeType(MimeTypes.VIDEO_UNKNOWN)
                android.util.Log.d("PlayerActivity", "Container format detected: $url")
            }
            // Only URLs that no earlier branch matched reach this branch, so the match on "4K" or
            // "UHD" is made against the rest of the URL text.
            url.contains("4K") || url.contains("UHD") -> {
                // Special handling for 4K content
                if (url.endsWith(".ts")) {
                    mediaItemBuilder.setMimeType(MimeTypes.VIDEO_UNKNOWN)
                    android.util.Log.d("PlayerActivity", "4K/UHD transport stream detected: $url")
                } else {
                    mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                    android.util.Log.d("PlayerActivity", "4K/UHD HLS content detected: $url")
                }
            }
            else -> {
                // Let ExoPlayer auto-detect the format
                android.util.Log.d("PlayerActivity", "Unknown format, using auto-detection for: $url")
            }
        }
        
        // With no MIME type set in the else branch, the media source factory infers the type from
        // the URI.
        return mediaItemBuilder.build()
    }
    
    /**
     * The URL has to follow the pattern base/.../user/pass/id.ext. The last three segments are
     * reused, and every segment between the host and those three is dropped.
     */
    private fun tryFallbackStrategies(originalUrl: String) {
        android.util.Log.d("PlayerActivity", "Trying fallback strategies for: $originalUrl")
        
        val fallbackUrls = mutableListOf<String>()
        
        // Extract components
        val parts = originalUrl.split("/")
        if (parts.size < 6) {
            android.util.Log.e("PlayerActivity", "Invalid URL format: $originalUrl")
            showErrorMessage()
            return
        }

        val baseUrl = parts.take(3).joinToString("/")
        val username = parts[parts.size - 3]
        val password = parts[parts.size - 2]
        val streamId = parts.last().substringBeforeLast(".")
        
        android.util.Log.d("PlayerActivity", "Server appears to be blocking requests. Trying alternative formats...")
        
        // Strategy: Try different URL formats and patterns
        if (originalUrl.endsWith(".ts")) {
            // Alternative 1: Try without extension
            fallbackUrls.add("$baseUrl/$username/$password/$streamId")
            
            // Alternative 2: Try as HLS playlist
            fallbackUrls.add("$baseUrl/$username/$password/$streamId.m3u8")
            
            // Alternative 3: Try with /hls/ prefix
            fallbackUrls.add("$baseUrl/hls/$username/$password/$streamId.m3u8")
            
            // Alternative 4: Try the .ts extension again
            fallbackUrls.add("$baseUrl/$username/$password/$streamId.ts")
            
        } else {
            // For non-.ts URLs, try different patterns
            fallbackUrls.add("$baseUrl/$username/$password/$streamId")
            
            // Try preserving original extension
            val ext = if (parts.last().contains(".")) parts.last().substringAfterLast(".") else ""
            // If the last segment has no dot, ext is empty and no URL with an extension is added.
            if (ext.isNotEmpty()) {
                fallbackUrls.add("$baseUrl/$username/$password/$streamId.$ext")
            }
            
            // Try adding common IPTV patterns
            if (originalUrl.contains("/live/")) {
                // For "/live/" URLs that are not .ts, the list can reach four entries: bare id,
                // original extension, .m3u8, and /hls/ .m3u8.
                fallbackUrls.add("$baseUrl/$username/$password/$streamId.m3u8")
                fallbackUrls.add("$baseUrl/hls/$username/$password/$streamId.m3u8")
            }
        }
        
        android.util.Log.e("PlayerActivity", "IPTV server may be blocking requests or credentials may be invalid")
        // The server-error message is logged before any fallback has been tried. Both message
        // helpers only write to the log, and they do so on the UI thread.
        showServerErrorMessage()
        
        android.util.Log.d("PlayerActivity", "Generated ${fallbackUrls.size} fallback URLs")
        fallbackUrls.forEach { url ->
            android.util.Log.d("PlayerActivity", "Fallback URL: $url")
        }
        
        // Try the fallback URLs one by one
        tryNextFallback(fallbackUrls, 0)
    }
    
    /**
     * Each attempt either ends the chain (index past the end, or another attempt still running) or
     * registers one temporary listener. That listener schedules the next index when an error
     * occurs, so at most one attempt is in flight at a time.
     */
    private fun tryNextFallback(fallbackUrls: List<String>, index: Int) {
        if (index >= fallbackUrls.size || isRetrying) {
            android.util.Log.e("PlayerActivity", "All fallback strategies failed")
            showErrorMessage()
            return
        }
        
        // The flag is set before any branch that returns, so the API branch must clear it itself,
        // and it does.
        isRetrying = true
        currentFallbackIndex = index
        
        val fallbackUrl = fallbackUrls[index]
        android.util.Log.d("PlayerActivity", "Trying fallback ${index + 1}: $fallbackUrl")
        
        // Check if this is an API endpoint that needs special handling
        if (fallbackUrl.contains("player_api.php")) {
            // The API branch does no loading. It only moves on to index + 1 after 1 s.
            handleXtreamApiUrl(fallbackUrl, fallbackUrls, index)
            return
        }
        
        val mediaItem = createMediaItem(fallbackUrl)
        // After a playback error the player is back in the idle state, so the prepare() below
        // loads this new item instead of being ignored.
        exoPlayer?.setMediaItem(mediaItem)
        
        val tempListener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                android.util.Log.e("PlayerActivity", "Fallback ${index + 1} failed: ${error.message}")
                exoPlayer?.removeListener(this)
                isRetrying = false
                
                // Try next fallback after a short delay
                playerView.postDelayed({
                    tryNextFallback(fallbackUrls, index + 1)
                }, 2000) // Wait 2 seconds between attempts
            }
            
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only STATE_READY counts as success. Buffering or ended states leave the listener
                // attached and isRetrying set to true.
                if (playbackState == Player.STATE_READY) {
                    android.util.Log.d("PlayerActivity", "Fallback ${index + 1} successful!")
                    exoPlayer?.removeListener(this)
                    isRetrying = false
                }
            }
        }
        
        // The listener is added before prepare(), so an error or ready state reported during
        // preparation is not missed.
        exoPlayer?.addListener(tempListener)
        exoPlayer?.prepare()
    }
    
    /**
     * apiUrl is not used. The method only resets the flag and schedules the next index, so the
     * chain keeps going.
     */
    private fun handleXtreamApiUrl(apiUrl: String, fallbackUrls: List<String>, index: Int) {
        // API endpoints are skipped
        android.util.Log.d("PlayerActivity", "Skipping API call, trying next fallback")
        isRetrying = false
        
        // Try next fallback
        playerView.postDelayed({
            tryNextFallback(fallbackUrls, index + 1)
        }, 1000)
    }
    
    private fun showErrorMessage() {
        runOnUiThread {
            android.util.Log.e("PlayerActivity", "Unable to play this content. Server may be unavailable.")
        }
    }
    
    private fun showServerErrorMessage() {
        runOnUiThread {
            android.util.Log.e("PlayerActivity", "IPTV server is blocking requests. Check credentials or try different server.")
        }
    }

    /**
     * The listener opens a new menu on each click, so the menu reflects the tracks known at that
     * moment.
     */
    private fun setupQualityButton() {
        qualityButton.setOnClickListener {
            showQualitySelectionMenu()
        }
    }
    
    /**
     * When there is no player or no track info yet, the menu holds only the Auto item.
     */
    private fun showQualitySelectionMenu() {
        val popupMenu = PopupMenu(this, qualityButton)
        
        // Add "Auto" option
        popupMenu.menu.add(0, -1, 0, "Auto (ABR)")
        
        // Get available video tracks and their qualities
        exoPlayer?.let { player ->
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                    // Only video renderers contribute entries. Audio and text tracks never appear
                    // in the menu.
                    if (mappedTrackInfo.getRendererType(rendererIndex) == com.google.android.exoplayer2.C.TRACK_TYPE_VIDEO) {
                        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                        
                        for (groupIndex in 0 until trackGroups.length) {
                            val trackGroup = trackGroups[groupIndex]
                            
                            for (trackIndex in 0 until trackGroup.length) {
                                val format = trackGroup.getFormat(trackIndex)
                                val resolution = "${format.width}x${format.height}"
                                // Bitrate is shown in whole kbps using integer division, so
                                // 2,500,000 bps shows as 2500kbps. The bitrate part is omitted
                                // when the format reports none.
                                val bitrate = if (format.bitrate > 0) " (${format.bitrate / 1000}kbps)" else ""
                                val qualityLabel = "${getQualityLabel(format.width, format.height)} - $resolution$bitrate"
                                
                                // Menu id encodes renderer, group and track indices
                                popupMenu.menu.add(0, rendererIndex * 1000 + groupIndex * 100 + trackIndex, 0, qualityLabel)
                            }
                        }
                    }
                }
            }
        }
        
        popupMenu.setOnMenuItemClickListener { item ->
            if (item.itemId == -1) {
                // Auto quality - remove all track overrides
                enableAutoQuality()
                android.util.Log.d("PlayerActivity", "🔄 Switched to Auto ABR")
            } else {
                // Manual quality selection
                selectManualQuality(item.itemId)
                android.util.Log.d("PlayerActivity", "🎯 Manual quality selected: ${item.title}")
            }
            // Returning true marks the click as handled.
            true
        }
        
        popupMenu.show()
    }
    
    /**
     * Labels go by height alone, with each threshold meaning "at least", so 1280x720 gives "720p
     * HD" and 1080 gives "1080p FHD". A height below 240 falls through to the raw number, so an
     * unknown height of -1 (Format.NO_VALUE) shows as "-1p".
     */
    private fun getQualityLabel(width: Int, height: Int): String {
        return when {
            height >= 2160 -> "4K UHD"
            height >= 1440 -> "1440p QHD"
            height >= 1080 -> "1080p FHD"
            height >= 720 -> "720p HD"
            height >= 480 -> "480p SD"
            height >= 360 -> "360p"
            height >= 240 -> "240p"
            else -> "${height}p"
        }
    }
    
    /**
     * Clearing the overrides hands video selection back to the adaptive track selection set up in
     * initializePlayer.
     */
    private fun enableAutoQuality() {
        trackSelector.parameters = trackSelector.buildUponParameters()
            .clearSelectionOverrides()
            .setRendererDisabled(com.google.android.exoplayer2.C.TRACK_TYPE_VIDEO, false)
            .build()
    }
    
    /**
     * The id is decoded against the track info as it is now. An index that is out of range at any
     * level (because tracks changed since the menu was shown) leaves the parameters untouched, and
     * nothing is reported.
     */
    private fun selectManualQuality(menuId: Int) {
        val rendererIndex = menuId / 1000
        val groupIndex = (menuId % 1000) / 100
        val trackIndex = menuId % 100
        
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null && rendererIndex < mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            
            if (groupIndex < trackGroups.length) {
                val trackGroup = trackGroups[groupIndex]
                if (trackIndex < trackGroup.length) {
                    // The override pins one track within the chosen group for this renderer, and
                    // it stays in place until enableAutoQuality clears it.
                    val override = DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex)
                    trackSelector.parameters = trackSelector.buildUponParameters()
                        .setSelectionOverride(rendererIndex, trackGroups, override)
                        .build()
                }
            }
        }
    }
    
    /**
     * videoFormat is null before any video track has been selected, and it is null once the player
     * is released.
     */
    private fun logCurrentQuality() {
        val videoFormat = exoPlayer?.videoFormat
        if (videoFormat != null) {
            val resolution = getQualityLabel(videoFormat.width, videoFormat.height)
            // A bitrate of 0 or less means the format did not report one.
            val bitrate = if (videoFormat.bitrate > 0) "${videoFormat.bitrate / 1000}kbps" else "Unknown bitrate"
            android.util.Log.d("PlayerActivity", "🎬 Current Quality: $resolution (${videoFormat.width}x${videoFormat.height}) @ $bitrate")
            android.util.Log.d("PlayerActivity", "📊 Codec: ${videoFormat.codecs ?: "Unknown"}, FPS: ${videoFormat.frameRate}")
        } else {
            android.util.Log.d("PlayerActivity", "❌ No video format available")
        }
    }
    
    /**
     * The loops walk the same structure as the quality menu, so the logged list and the menu
     * entries come out in the same order.
     */
    private fun logAvailableQualities() {
        exoPlayer?.let { player ->
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                android.util.Log.d("PlayerActivity", "📋 Available Video Qualities:")
                for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == com.google.android.exoplayer2.C.TRACK_TYPE_VIDEO) {
                        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                        
                        for (groupIndex in 0 until trackGroups.length) {
                            val trackGroup = trackGroups[groupIndex]
                            
                            for (trackIndex in 0 until trackGroup.length) {
                                val format = trackGroup.getFormat(trackIndex)
                                val quality = getQualityLabel(format.width, format.height)
                                val bitrate = if (format.bitrate > 0) "${format.bitrate / 1000}kbps" else "?kbps"
                                android.util.Log.d("PlayerActivity", "   📺 $quality: ${format.width}x${format.height} @ $bitrate")
                            }
                        }
                    }
                }
            } else {
                android.util.Log.d("PlayerActivity", "❌ No track info available yet")
            }
        }
    }
    
    /**
     * This resumes playback on every start, and the same player instance is kept across stop and
     * start.
     */
    override fun onStart() {
        super.onStart()
        exoPlayer?.playWhenReady = true
    }
    
    /**
     * Stopping only pauses playback. The player and its buffered data stay alive until onDestroy.
     */
    override fun onStop() {
        super.onStop()
        exoPlayer?.playWhenReady = false
    }
    
    override fun onDestroy() {
        super.onDestroy()
        android.util.Log.d("PlayerActivity", "🔚 Releasing ExoPlayer resources")
        // Release comes before the field is nulled, so any callback posted later finds exoPlayer
        // null and its null-safe calls do nothing.
        exoPlayer?.release()
        exoPlayer = null
    }
}
