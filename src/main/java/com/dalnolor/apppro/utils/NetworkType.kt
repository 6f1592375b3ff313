package com.dalnolor.apppro.utils

// Enum per tipi di rete
enum class NetworkType {
    WIFI, CELLULAR, ETHERNET, OTHER, NONE
}
