/*
 * Sorts the device into a DeviceType using Build fields and the features the package manager
 * reports. isFireTV accepts an Amazon maker or model prefix, or any device that declares leanback,
 * so TVs from other makers count too. getDeviceType then uses the touchscreen feature to tell TV,
 * tablet and phone apart.
 */
package com.dalnolor.apppro.utils

import android.content.Context
import android.os.Build

// Utility per rilevamento tipo dispositivo
object DeviceUtils {
    
    fun isFireTV(context: Context): Boolean {
        return isAmazonDevice() || hasLeanbackFeature(context)
    }
    
    fun isFireTablet(context: Context): Boolean {
        return isAmazonDevice() && hasTouchScreen(context)
    }
    
    private fun isAmazonDevice(): Boolean {
        return Build.MANUFACTURER.equals("Amazon", ignoreCase = true) ||
               Build.MODEL.startsWith("AFT", ignoreCase = true) ||
               Build.MODEL.startsWith("KFOT", ignoreCase = true) ||
               Build.MODEL.startsWith("KFTT", ignoreCase = true) ||
               Build.MODEL.startsWith("KFJW", ignoreCase = true) ||
               Build.MODEL.startsWith("KFAP", ignoreCase = true)
    }
    
    private fun hasLeanbackFeature(context: Context): Boolean {
        return context.packageManager.hasSystemFeature("android.software.leanback")
    }
    
    private fun hasTouchScreen(context: Context): Boolean {
        return context.packageManager.hasSystemFeature("android.hardware.touchscreen")
    }
    
    fun getDeviceType(context: Context): DeviceType {
        return when {
            // The order matters: an Amazon tablet also passes isFireTV, so the touchscreen test
            // here keeps it out of FIRE_TV and lets it reach FIRE_TABLET. A non-Amazon leanback
            // device with a touchscreen ends up as MOBILE.
            isFireTV(context) && !hasTouchScreen(context) -> DeviceType.FIRE_TV
            isFireTablet(context) -> DeviceType.FIRE_TABLET
            hasTouchScreen(context) -> DeviceType.MOBILE
            else -> DeviceType.UNKNOWN
        }
    }
}
