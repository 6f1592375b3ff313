package com.dalnolor.apppro.data.model

data class EpgProgram(
    val id: String,
    val channelId: String,
    val title: String,
    val description: String?,
    val startTime: Long,
    val endTime: Long,
    val category: String?,
    val rating: Float = 0f,
    val imageUrl: String = "",
    
    // Informacje o programie
    val country: String? = null,
    val language: String? = null,
    val isLive: Boolean = false,
    val isPremiere: Boolean = false,
    val isRepeat: Boolean = false
) {
    /**
     * Sprawdza czy program jest obecnie emitowany
     */
    fun isCurrentlyAiring(): Boolean {
        val now = System.currentTimeMillis()
        // Both ends are inclusive, so at exactly endTime the program still counts as airing, and
        // hasEnded() is still false.
        return now in startTime..endTime
    }
    
    /**
     * Sprawdza czy program już się zakończył
     */
    fun hasEnded(): Boolean {
        return System.currentTimeMillis() > endTime
    }
    
    /**
     * Formatuje czas rozpoczęcia i zakończenia w formacie "HH:mm"
     */
    fun getFormattedTime(): String {
        val start = java.util.Date(startTime)
        val end = java.util.Date(endTime)
        // Times are shown in the device's default time zone.
        val format = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        return "${format.format(start)} - ${format.format(end)}"
    }
    
    /**
     * Zwraca czas trwania programu w minutach
     */
    fun getDurationText(): String {
        // Integer division drops partial minutes: 5,999,999 ms gives "99min".
        val durationMinutes = (endTime - startTime) / (1000 * 60)
        return "${durationMinutes}min"
    }
}
