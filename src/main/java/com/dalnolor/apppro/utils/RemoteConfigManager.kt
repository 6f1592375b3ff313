package com.dalnolor.apppro.utils

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Service pour récupérer la configuration depuis un JSON externe
 */
object RemoteConfigManager {
    
    private const val TAG = "RemoteConfigManager"
    private const val USE_LOCAL_FALLBACK = true
    
    // URL du fichier JSON de configuration
    private const val CONFIG_URL = "https://config.example/players/8k2.json"
    
    /**
     * Holds the built-in defaults until a load finishes. Every getter below reads this field, so
     * they return those defaults before the first load completes.
     */
    private var currentConfig: AppConfig = AppConfig()
    private var configLoadedCallback: ((AppConfig) -> Unit)? = null
    
    // HTTP client avec timeout
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    
    /**
     * Configuration de l'application
     */
    data class AppConfig(
        val serverUrl: String = "",
        val hideServerUrlInput: Boolean = true,
        val showMarketingText: Boolean = true,
        val marketingText: String = "THIS PLAYER IS ONLY FOR ACME TV USERS",

        val showPricing: Boolean = true,
        val pricingText: String = "65£ For 1 Year | Free Trial | WhatsApp: +44 7700 900123",

        val qrSetupUrl: String = "https://player-setup.example",
        val qrInstructions: String = "To add playlist scan the QR or visit",

        val useCustomQrImage: Boolean = false,
        val customQrImageUrl: String = "",
        val amplitudeApiKey: String = ""
    )
    
    /**
     * Charge la configuration depuis le JSON
     */
    fun loadConfiguration(
        context: Context,
        callback: ((AppConfig) -> Unit)? = null
    ) {
        // This is one shared field, so a second call replaces the callback. A load still running
        // from an earlier call will then invoke the newer callback.
        configLoadedCallback = callback
        
        // Charger la configuration en arrière-plan
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Network, HTTP and parse failures do not throw here, because
                // fetchConfigFromRemote returns the local fallback instead. On such failures
                // currentConfig is replaced by the fallback rather than kept as the last known
                // value.
                val config = fetchConfigFromRemote()
                currentConfig = config
                
                // The callback runs on the main thread so it can update views directly.
                withContext(Dispatchers.Main) {
                    configLoadedCallback?.invoke(config)
                    Log.i(TAG, "Configuration loaded successfully")
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error loading configuration", e)
                
                // Utiliser la configuration par défaut, ou la dernière connue
                withContext(Dispatchers.Main) {
                    configLoadedCallback?.invoke(currentConfig)
                }
            }
        }
    }
    
    /**
     * Récupère la configuration depuis le serveur distant avec fallback
     */
    private suspend fun fetchConfigFromRemote(): AppConfig {
        return try {
            val request = Request.Builder()
                .url(CONFIG_URL)
                .addHeader("User-Agent", "AcmeTV-Android/1.0")
                .addHeader("Cache-Control", "no-cache")
                .build()
            
            // execute() blocks the calling thread, so this is only called from the IO dispatcher
            // in loadConfiguration.
            val response = httpClient.newCall(request).execute()
            
            if (response.isSuccessful) {
                // A missing body becomes an empty string, which JSONObject rejects with an
                // exception, leading to the fallback below.
                val jsonString = response.body?.string() ?: ""
                Log.d(TAG, "Remote JSON response received (${jsonString.length} chars)")
                
                // Parse le JSON de configuration
                val json = JSONObject(jsonString)
                
                // Each missing key takes the same value as the AppConfig default, so a partial
                // JSON only overrides the keys it contains.
                val config = AppConfig(
                    serverUrl = json.optString("server_url", ""),
                    hideServerUrlInput = json.optBoolean("hide_server_url_input", true),
                    showMarketingText = json.optBoolean("show_marketing_text", true),
                    marketingText = json.optString("marketing_text", "THIS PLAYER IS ONLY FOR ACME TV USERS"),

                    showPricing = json.optBoolean("show_pricing", true),
                    pricingText = json.optString("pricing_text", "65£ For 1 Year | Free Trial | WhatsApp: +44 7700 900123"),

                    qrSetupUrl = json.optString("qr_setup_url", "https://player-setup.example"),
                    qrInstructions = json.optString("qr_instructions", "To add playlist scan the QR or visit"),

                    useCustomQrImage = json.optBoolean("use_custom_qr_image", false),
                    customQrImageUrl = json.optString("custom_qr_image_url", ""),
                    amplitudeApiKey = json.optString("amplitude_api_key", "")
                )
                
                Log.d(TAG, "✅ Remote config parsed successfully:")
                Log.d(TAG, "  - Marketing Text: ${config.marketingText}")
                Log.d(TAG, "  - Use Custom QR: ${config.useCustomQrImage}")
                Log.d(TAG, "  - QR URL: ${config.qrSetupUrl}")
                
                config
            } else {
                Log.w(TAG, "Failed to fetch config: HTTP ${response.code}")
                response.close()
                // A non-2xx status does not throw; it yields the fallback just as an exception
                // does.
                getLocalFallbackConfig()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error fetching config from remote: ${e.message}")
            Log.d(TAG, "🔄 Using local fallback configuration")
            getLocalFallbackConfig()
        }
    }
    
    /**
     * Configuration par défaut en cas d'échec de récupération distante
     */
    private fun getLocalFallbackConfig(): AppConfig {
        Log.d(TAG, "📱 Using local fallback config with default values")
        // Unlike the AppConfig default, hideServerUrlInput is false here. The server URL field is
        // therefore shown after a failed fetch but hidden before any load completes.
        return AppConfig(
            serverUrl = "",
            hideServerUrlInput = false,
            showMarketingText = true,
            marketingText = "THIS PLAYER IS ONLY FOR ACME TV USERS",
            showPricing = true,
            pricingText = "65£ For 1 Year | Free Trial | WhatsApp: +44 7700 900123",
            qrSetupUrl = "https://player-setup.example",
            qrInstructions = "To add playlist scan the QR or visit",
            useCustomQrImage = false,
            customQrImageUrl = "",
            amplitudeApiKey = ""
        )
    }

    /**
     * Retourne la configuration courante
     */
    fun getConfig(): AppConfig = currentConfig
    
    /**
     * Vérifie si le champ Server URL doit être masqué
     */
    fun shouldHideServerUrlInput(): Boolean = currentConfig.hideServerUrlInput
    
    /**
     * Retourne la valeur par défaut du Server URL
     */
    fun getServerUrl(): String = currentConfig.serverUrl
    
    /**
     * Vérifie si le texte marketing doit être affiché
     */
    fun shouldShowMarketingText(): Boolean = currentConfig.showMarketingText
    
    /**
     * Retourne le texte marketing
     */
    fun getMarketingText(): String = currentConfig.marketingText
    
    /**
     * Vérifie si les prix doivent être affichés
     */
    fun shouldShowPricing(): Boolean = currentConfig.showPricing
    
    /**
     * Retourne le texte de prix
     */
    fun getPricingText(): String = currentConfig.pricingText
    
    /**
     * Retourne l'URL de setup QR code
     */
    fun getQrSetupUrl(): String = currentConfig.qrSetupUrl
    
    /**
     * Retourne les instructions QR
     */
    fun getQrInstructions(): String = currentConfig.qrInstructions
    
    /**
     * Vérifie si on doit utiliser une image QR personnalisée
     */
    fun shouldUseCustomQrImage(): Boolean = currentConfig.useCustomQrImage
    
    /**
     * Retourne l'URL de l'image QR personnalisée
     */
    fun getCustomQrImageUrl(): String = currentConfig.customQrImageUrl
    
    /**
     * Retourne la clé API Amplitude
     */
    fun getAmplitudeApiKey(): String? {
        // An empty key maps to null, so callers can test for a missing key with a single null
        // check.
        return if (currentConfig.amplitudeApiKey.isNotEmpty()) {
            currentConfig.amplitudeApiKey
        } else null
    }
    
    /**
     * Met à jour la configuration et appelle le callback
     */
    fun refreshConfiguration(context: Context, callback: ((AppConfig) -> Unit)? = null) {
        loadConfiguration(context, callback)
    }
}
