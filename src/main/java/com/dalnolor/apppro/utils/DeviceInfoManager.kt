/*
 * Builds a device identifier in MAC address form, a six-digit key derived from it, and model and
 * Fire TV checks read from Build fields. getMacAddress tries the Wi-Fi connection info first, then
 * the network interfaces, then a value hashed from ANDROID_ID, moving on whenever a source gives
 * an empty or 02:00:00:00:00:00 result. generateDeviceKey hashes that identifier together with
 * ANDROID_ID. Nothing is stored, so every call works it all out again.
 */
package com.dalnolor.apppro.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import java.net.NetworkInterface

object DeviceInfoManager {
    
    fun getMacAddress(context: Context): String {
        try {
            // Try WiFi MAC first
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var macAddress = wifiManager.connectionInfo.macAddress
            
            // If WiFi MAC is not available or empty, try other methods
            if (macAddress.isNullOrEmpty() || macAddress == "02:00:00:00:00:00") {
                macAddress = getMacFromNetworkInterface()
            }
            
            // If still empty, generate one based on device ID
            if (macAddress.isNullOrEmpty() || macAddress == "02:00:00:00:00:00") {
                macAddress = generatePersistentMacAddress(context)
            }
            
            // Upper-casing gives the Wi-Fi value the same format as the other two sources, which
            // already produce upper-case hex.
            return macAddress.uppercase()
            
        } catch (e: Exception) {
            // Fallback to generated MAC
            return generatePersistentMacAddress(context)
        }
    }
    
    /**
     * Returns the first non-loopback, non-virtual interface in enumeration order that has a
     * non-zero hardware address, or null when none qualifies or the lookup throws.
     */
    private fun getMacFromNetworkInterface(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (networkInterface in interfaces) {
                if (!networkInterface.isLoopback && !networkInterface.isVirtual) {
                    val hardwareAddress = networkInterface.hardwareAddress
                    if (hardwareAddress != null && hardwareAddress.isNotEmpty()) {
                        val macAddress = hardwareAddress.joinToString(":") { 
                            // With %02X a negative Byte prints as its unsigned value, so -1
                            // becomes FF and every pair has two digits.
                            String.format("%02X", it) 
                        }
                        if (macAddress != "00:00:00:00:00:00") {
                            return macAddress
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Network interface not available
        }
        return null
    }
    
    /**
     * Gives the same address every time for the same ANDROID_ID, since String.hashCode is fixed
     * for a given string. The first four pairs are the hash bytes from high to low, and the last
     * two are middle bits XORed with constants. Example: hash 0x12345678 gives 12:34:56:78, then
     * (0x45 xor 0xAB) = EE and (0x67 xor 0xCD) = AA.
     */
    private fun generatePersistentMacAddress(context: Context): String {
        try {
            // Derive a persistent MAC from the Android ID
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            
            val hash = androidId.hashCode()
            
            // Format as MAC address
            val mac = String.format(
                "%02X:%02X:%02X:%02X:%02X:%02X",
                (hash shr 24) and 0xFF,
                (hash shr 16) and 0xFF,
                (hash shr 8) and 0xFF,
                hash and 0xFF,
                ((hash shr 12) and 0xFF) xor 0xAB,
                ((hash shr 4) and 0xFF) xor 0xCD
            )
            
            return mac
        } catch (e: Exception) {
            // Ultimate fallback
            return "5F:92:84:E3:CE:89"
        }
    }
    
    fun generateDeviceKey(context: Context): String {
        try {
            // Generate a 6-digit numeric key based on MAC address
            val macAddress = getMacAddress(context)
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            
            // Create hash from MAC + Android ID for uniqueness
            val hashInput = "$macAddress-$androidId"
            val hash = hashInput.hashCode()
            
            // Convert to 6-digit number
            val deviceKey = Math.abs(hash % 999999).toString().padStart(6, '0')
            return deviceKey
        } catch (e: Exception) {
            return "145534"
        }
    }
    
    fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }
    
    fun isFireTv(): Boolean {
        // Lower-casing both fields makes the checks case-insensitive, and the model tokens match
        // anywhere in the name, not only at its start.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()
        
        return manufacturer.contains("amazon") || 
               model.contains("fire") || 
               model.contains("aftv") ||
               model.contains("afts") ||
               model.contains("aftt")
    }
}
