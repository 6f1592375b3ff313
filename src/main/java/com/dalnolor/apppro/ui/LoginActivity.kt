/*
 * Runs the sign-in screen: it takes a server URL, username and password, checks them, and opens
 * the next screen. onCreate binds the views, hides the URL field, pre-fills the fields from remote
 * config or saved preferences, and then asks RemoteConfigManager for settings whose callback can
 * show the URL field again and overwrite its text. performLogin either takes the demo shortcut,
 * which fills ContentCache and opens BasicMainActivity, or checks the credentials through
 * PlaylistParser in a coroutine. On success it stores a playlist and the credentials, then hands
 * the three values to LoadingActivity. Failures are turned into longer messages that are only
 * logged.
 */
package com.dalnolor.apppro.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalnolor.apppro.R
import com.dalnolor.apppro.data.model.Channel
import com.dalnolor.apppro.data.network.PlaylistParser
import com.dalnolor.apppro.utils.ContentCache
import com.dalnolor.apppro.utils.PreferencesManager
import com.dalnolor.apppro.utils.RemoteConfigManager
import kotlinx.coroutines.launch
import java.util.UUID

class LoginActivity : AppCompatActivity() {
    
    private lateinit var serverUrlInput: EditText
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    internal lateinit var loginButton: Button
    private lateinit var helpButton: Button
    internal lateinit var prefsManager: PreferencesManager
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        initViews()
        
        // The URL field starts hidden until the remote config callback decides whether to show it.
        serverUrlInput.visibility = View.GONE
        findViewById<View>(R.id.server_url_label)?.visibility = View.GONE
        
        // initViews must run before this and setupClickListeners, because both read lateinit
        // views; reading one earlier throws UninitializedPropertyAccessException.
        loadSavedCredentials()
        setupClickListeners()
        
        // Runs last, so a non-empty config.serverUrl replaces whatever URL loadSavedCredentials
        // wrote.
        loadRemoteConfiguration()
    }
    
    private fun initViews() {
        serverUrlInput = findViewById(R.id.server_url_input)
        usernameInput = findViewById(R.id.username_input)
        passwordInput = findViewById(R.id.password_input)
        loginButton = findViewById(R.id.login_button)
        helpButton = findViewById(R.id.help_button)
        prefsManager = PreferencesManager(this)
    }
    
    private fun loadRemoteConfiguration() {
        RemoteConfigManager.loadConfiguration(this) { config ->
            Log.d("LoginActivity", "Config loaded: hideServerUrlInput=${config.hideServerUrlInput}")
            
            if (config.hideServerUrlInput) {
                Log.d("LoginActivity", "Hiding server URL input")
                serverUrlInput.visibility = View.GONE
                findViewById<View>(R.id.server_url_label)?.visibility = View.GONE
            } else {
                Log.d("LoginActivity", "Showing server URL input")
                serverUrlInput.visibility = View.VISIBLE
                findViewById<View>(R.id.server_url_label)?.visibility = View.VISIBLE
            }
            
            // An empty URL in the config leaves the field's current text alone.
            if (config.serverUrl.isNotEmpty()) {
                serverUrlInput.setText(config.serverUrl)
            }
            
            helpButton.visibility = View.GONE
        }
    }
    
    private fun loadSavedCredentials() {
        // Username and password may be null; they are applied only in the saved-URL branch below.
        val (savedUrl, savedUsername, savedPassword) = prefsManager.getSavedCredentials()
        
        val remoteServerUrl = RemoteConfigManager.getServerUrl()
        // A remote URL wins over the saved one, and in that case the saved username and password
        // are not pre-filled.
        if (remoteServerUrl.isNotEmpty()) {
            serverUrlInput.setText(remoteServerUrl)
        } else if (!savedUrl.isNullOrEmpty()) {
            serverUrlInput.setText(savedUrl)
            if (savedUsername != null) usernameInput.setText(savedUsername)
            if (savedPassword != null) passwordInput.setText(savedPassword)
        } else {
            val workingCredentials = listOf(
                Triple("", "", ""),  // Empty - let user enter their own
                Triple("", "", ""),
                Triple("", "", "")
            )
            
            // All three entries are empty strings, so this branch clears every field.
            val credentials = workingCredentials[0]
            serverUrlInput.setText(credentials.first)
            usernameInput.setText(credentials.second)
            passwordInput.setText(credentials.third)
        }
    }
    
    private fun setupClickListeners() {
        loginButton.setOnClickListener {
            performLogin()
        }
        
        helpButton.setOnClickListener {
            Log.d("LoginActivity", "Help functionality disabled")
        }
    }
    
    private fun performLogin() {
        // Values are trimmed, so " demo " counts as "demo" in the checks below and is stored
        // trimmed.
        val serverUrl = serverUrlInput.text.toString().trim()
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        
        // A blank field stops here with only a log warning, and the button stays enabled.
        if (serverUrl.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Log.w("LoginActivity", "Please fill in all fields")
            return
        }
        
        // Disabling the button keeps a second tap from starting another check while one is
        // running. Each failure path below turns it back on.
        loginButton.isEnabled = false
        loginButton.text = "Authenticating..."
        
        // Only an exact match of all three trimmed values, with no scheme on the URL, takes the
        // offline demo path.
        if (serverUrl == "demo.server.com" && username == "demo" && password == "demo") {
            loadDemoData()
            return
        }
        
        // The coroutine is tied to this activity's lifecycle, so it is cancelled if the activity
        // is destroyed mid-check.
        lifecycleScope.launch {
            try {
                // Just validate the credentials by checking if authentication works
                val parser = PlaylistParser()
                val authSuccess = parser.validateXtreamAuth(serverUrl, username, password)
                if (authSuccess) {
                    val serverName = try {
                        if (serverUrl.startsWith("http://") || serverUrl.startsWith("https://")) {
                            serverUrl.substringAfter("://").substringBefore("/").substringBefore(":")
                        } else {
                            "IPTV Server"
                        }
                    } catch (e: Exception) {
                        "IPTV Server"
                    }
                    // A new random id is created on every successful login.
                    val playlist = PreferencesManager.XtreamPlaylist(
                        id = UUID.randomUUID().toString(),
                        name = serverName,
                        serverUrl = serverUrl,
                        username = username,
                        password = password,
                        isActive = true
                    )
                    // The playlist is saved before it is made active by its id.
                    prefsManager.savePlaylist(playlist)
                    prefsManager.setActivePlaylist(playlist.id)
                    prefsManager.saveCredentials(serverUrl, username, password)
                    
                    // Navigate to LoadingActivity
                    val intent = Intent(this@LoginActivity, LoadingActivity::class.java)
                    intent.putExtra("server_url", serverUrl)
                    intent.putExtra("username", username)
                    intent.putExtra("password", password)
                    startActivity(intent)
                    // Finishing removes the login screen from the back stack, so Back does not
                    // return here.
                    finish()
                } else {
                    // This branch covers a check that returned false without throwing.
                    showDetailedAuthError("Authentication failed. Please check your credentials or try a different server.")
                    loginButton.isEnabled = true
                    loginButton.text = "CONNECT"
                }
            } catch (e: Exception) {
                // If the exception has no message, the text ends with "null" and matches none of
                // the special cases.
                showDetailedAuthError("Connection error: ${e.message}")
                loginButton.isEnabled = true
                loginButton.text = "CONNECT"
            }
        }
    }
    
    private fun showDetailedAuthError(message: String) {
        // Matching is case-sensitive, and the first matching branch wins. For example, "Connection
        // error: timeout" picks the timeout text, but "Timeout" with a capital T falls through to
        // the raw message.
        val detailedMessage = when {
            message.contains("Unable to resolve host") -> {
                "DNS Error: Cannot resolve server hostname.\n\nTroubleshooting:\n• Check server URL spelling\n• Verify internet connection\n• Try a different network (WiFi/Mobile)"
            }
            message.contains("timeout") -> {
                "Connection Timeout: Server not responding.\n\nTroubleshooting:\n• Check server status\n• Try again later\n• Verify server URL"
            }
            message.contains("Connection refused") || message.contains("Connection reset") -> {
                "Connection Rejected: Server refused connection.\n\nTroubleshooting:\n• Server may be overloaded\n• Try different credentials\n• Check with IPTV provider\n• Server may block certain regions"
            }
            else -> message
        }
        // The message only goes to the log; nothing is shown to the user.
        Log.e("LoginActivity", detailedMessage)
    }
    
    /**
     * Tries a fixed list of servers in order and stops at the first one that authenticates. Each
     * attempt updates the button label.
     */
    private fun tryFallbackServers() {
        lifecycleScope.launch {
            val fallbackServers = listOf(
                Triple("http://fallback1.example", "USERNAME_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_1"),
                Triple("http://fallback2.example", "USERNAME_PLACEHOLDER_2", "PASSWORD_PLACEHOLDER_2")
            )
            
            val parser = PlaylistParser()
            var success = false
            
            for ((serverUrl, username, password) in fallbackServers) {
                try {
                    loginButton.text = "Trying ${serverUrl.substringAfter("//").substringBefore(".")}..."
                    val authSuccess = parser.validateXtreamAuth(serverUrl, username, password)
                    if (authSuccess) {
                        // Unlike performLogin, this path saves only the credentials and creates no
                        // playlist record.
                        prefsManager.saveCredentials(serverUrl, username, password)
                        serverUrlInput.setText(serverUrl)
                        usernameInput.setText(username)
                        passwordInput.setText(password)
                        
                        // Navigate to LoadingActivity
                        val intent = Intent(this@LoginActivity, LoadingActivity::class.java)
                        intent.putExtra("server_url", serverUrl)
                        intent.putExtra("username", username)
                        intent.putExtra("password", password)
                        startActivity(intent)
                        finish()
                        success = true
                        // Breaking after navigation stops further attempts, and the success flag
                        // suppresses the failure message below.
                        break
                    }
                } catch (e: Exception) {
                    Log.w("LoginActivity", "Fallback server failed: $serverUrl - ${e.message}")
                }
            }
            
            // Reached only when no entry authenticated, and it re-enables the button that
            // performLogin disabled.
            if (!success) {
                showDetailedAuthError("All servers failed. Please check your internet connection or try different credentials.")
                loginButton.isEnabled = true
                loginButton.text = "CONNECT"
            }
        }
    }
    
    /**
     * Builds in-memory sample content without touching the network. Every item carries playlistId
     * 1L.
     */
    private fun loadDemoData() {
        val demoChannels = listOf(
            Channel("1", "AR | Bein Sports 1 HD", "https://demo.stream/beinsports1", "", "AR | ARAB SPORT", playlistId = 1L),
            Channel("2", "AR | Bein Sports 2 HD", "https://demo.stream/beinsports2", "", "AR | ARAB SPORT", playlistId = 1L),
            Channel("3", "US | ESPN HD", "https://demo.stream/espn", "", "US | USA SPORT", playlistId = 1L),
            Channel("4", "US | Fox Sports HD", "https://demo.stream/foxsports", "", "US | USA SPORT", playlistId = 1L),
            Channel("5", "VIP | Sky Sports HD", "https://demo.stream/skysports", "", "VIP | PREMIUM SPORT", playlistId = 1L),
            Channel("6", "UK | BBC One HD", "https://demo.stream/bbcone", "", "UK | ENTERTAINMENT", playlistId = 1L)
        )
        
        val demoMovies = listOf(
            Channel("101", "Action Movie 1", "https://demo.stream/movie1", "", "Action", playlistId = 1L),
            Channel("102", "Comedy Movie 1", "https://demo.stream/movie2", "", "Comedy", playlistId = 1L)
        )
        
        // The cache is filled before it is marked valid and before BasicMainActivity opens,
        // skipping LoadingActivity entirely. The third list is empty.
        ContentCache.cacheContent(demoChannels, demoMovies, emptyList())
        
        // The demo values are stored like real credentials, so loadSavedCredentials pre-fills them
        // next time unless a remote URL is set.
        prefsManager.saveCredentials("demo.server.com", "demo", "demo")
        prefsManager.markContentCacheValid()
        
        val intent = Intent(this, BasicMainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
