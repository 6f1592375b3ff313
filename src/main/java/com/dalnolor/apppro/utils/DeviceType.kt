package com.dalnolor.apppro.utils

// Enum per tipi di dispositivo
enum class DeviceType {
    /**
     * getDeviceType returns UNKNOWN when no Fire TV or touchscreen check matches.
     */
    FIRE_TV, FIRE_TABLET, MOBILE, UNKNOWN
}
