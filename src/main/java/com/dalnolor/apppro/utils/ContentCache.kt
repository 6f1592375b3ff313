/*
 * Keeps the live channel, movie and series lists in process-wide memory and can mirror them to
 * three JSON files in the app cache folder. cacheContent fills memory, saveToDisk writes what
 * memory holds, and loadFromDisk rebuilds memory from those files, so saving only makes sense
 * after content has been cached. The ready flag is shared state that cacheContent, loadFromDisk
 * and clearCache each set, and hasContent reads it together with the list sizes. Clearing memory
 * and clearing disk are separate calls, so each leaves the other untouched.
 */
package com.dalnolor.apppro.utils

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalnolor.apppro.data.model.Channel
import java.io.File

object ContentCache {
    private val gson = Gson()
    var liveChannels: List<Channel> = emptyList()
    var movies: List<Channel> = emptyList()
    var series: List<Channel> = emptyList()
    /**
     * cacheContent sets this to true even when all three lists are empty, which is why hasContent
     * also checks the list sizes.
     */
    var isContentReady = false
    
    // Temporary caches
    var tempMovies: List<Channel>? = null
    var tempSeries: List<Channel>? = null
    
    /**
     * Stores the given lists as they are, without copying, and writes nothing to disk; call
     * saveToDisk afterwards to persist them.
     */
    fun cacheContent(
        channels: List<Channel>,
        moviesList: List<Channel>,
        seriesList: List<Channel>
    ) {
        liveChannels = channels
        movies = moviesList
        series = seriesList
        isContentReady = true
        Log.d("ContentCache", "Content cached: ${channels.size} channels, ${moviesList.size} movies, ${seriesList.size} series")
    }
    
    /**
     * Writes the lists in memory to content_cache/channels.json, movies.json and series.json, in
     * that order. Every failure is logged and swallowed, so the caller gets no result. If a write
     * fails partway, the files already written stay in place.
     */
    fun saveToDisk(context: Context) {
        try {
            val cacheDir = File(context.cacheDir, "content_cache")
            Log.d("ContentCache", "💾 Creating cache directory: ${cacheDir.absolutePath}")
            // The mkdirs result is only logged; if the folder cannot be made, the first writeText
            // throws and ends in the catch below.
            if (!cacheDir.exists()) {
                val created = cacheDir.mkdirs()
                Log.d("ContentCache", "Cache directory created: $created")
            }
            
            // PREVENT OutOfMemoryError: Skip disk cache for very large datasets
            val totalItems = liveChannels.size + movies.size + series.size
            Log.d("ContentCache", "💾 Saving $totalItems items to disk (${liveChannels.size} channels, ${movies.size} movies, ${series.size} series)")
            // Counts all three lists together, e.g. 30000 channels + 15000 movies + 6000 series =
            // 51000 items, so nothing is written. Files from an earlier save are removed, so
            // loadFromDisk does not read them as current.
            if (totalItems > 50000) { // Skip disk caching for huge datasets
                Log.w("ContentCache", "Dataset too large ($totalItems items), skipping disk cache to prevent OutOfMemoryError")
                clearDiskCache(context)
                return
            }
            
            // Save channels
            val channelsFile = File(cacheDir, "channels.json")
            // writeText replaces any earlier content of the file, so each save overwrites the
            // previous one instead of appending.
            channelsFile.writeText(gson.toJson(liveChannels))
            Log.d("ContentCache", "✅ Channels saved: ${channelsFile.length()} bytes")
            
            // Save movies  
            val moviesFile = File(cacheDir, "movies.json")
            moviesFile.writeText(gson.toJson(movies))
            Log.d("ContentCache", "✅ Movies saved: ${moviesFile.length()} bytes")
            
            // Save series
            val seriesFile = File(cacheDir, "series.json")
            seriesFile.writeText(gson.toJson(series))
            Log.d("ContentCache", "✅ Series saved: ${seriesFile.length()} bytes")
            
            Log.d("ContentCache", "🎉 ALL CONTENT SAVED TO DISK SUCCESSFULLY!")
        } catch (e: OutOfMemoryError) {
            Log.e("ContentCache", "💥 OutOfMemoryError saving to disk - dataset too large", e)
        } catch (e: Exception) {
            Log.e("ContentCache", "💥 Failed to save content to disk", e)
        }
    }
    
    /**
     * Returns true only if at least one list ends up non-empty. Without the folder or
     * channels.json it returns false and leaves memory as it was. A bad channels file reaches the
     * outer catch and returns false, but a bad movies or series file only empties that one list.
     */
    fun loadFromDisk(context: Context): Boolean {
        try {
            val cacheDir = File(context.cacheDir, "content_cache")
            Log.d("ContentCache", "🔍 Loading from cache directory: ${cacheDir.absolutePath}")
            Log.d("ContentCache", "🔍 Cache directory exists: ${cacheDir.exists()}")
            if (!cacheDir.exists()) {
                Log.d("ContentCache", "❌ Cache directory doesn't exist")
                return false
            }
            
            val channelsFile = File(cacheDir, "channels.json")
            val moviesFile = File(cacheDir, "movies.json")
            val seriesFile = File(cacheDir, "series.json")
            
            Log.d("ContentCache", "🔍 Channels file exists: ${channelsFile.exists()}, size: ${if(channelsFile.exists()) channelsFile.length() else 0} bytes")
            Log.d("ContentCache", "🔍 Movies file exists: ${moviesFile.exists()}, size: ${if(moviesFile.exists()) moviesFile.length() else 0} bytes")
            Log.d("ContentCache", "🔍 Series file exists: ${seriesFile.exists()}, size: ${if(seriesFile.exists()) seriesFile.length() else 0} bytes")
            
            // Load at least the channels file - that's the main indicator of having content
            if (!channelsFile.exists()) {
                Log.d("ContentCache", "❌ No cached channels found")
                return false
            }
            
            // The TypeToken keeps the generic List<Channel> type, so Gson builds Channel objects
            // rather than plain maps; the same type serves all three files.
            val type = object : TypeToken<List<Channel>>() {}.type
            
            liveChannels = if (channelsFile.exists()) {
                // Gson returns null for an empty file, which becomes an empty list here.
                gson.fromJson(channelsFile.readText(), type) ?: emptyList()
            } else emptyList()
            
            movies = if (moviesFile.exists()) {
                try {
                    gson.fromJson(moviesFile.readText(), type) ?: emptyList()
                } catch (e: Exception) {
                    Log.w("ContentCache", "Failed to load movies from cache: ${e.message}")
                    emptyList()
                }
            } else emptyList()
            
            series = if (seriesFile.exists()) {
                try {
                    gson.fromJson(seriesFile.readText(), type) ?: emptyList()  
                } catch (e: Exception) {
                    Log.w("ContentCache", "Failed to load series from cache: ${e.message}")
                    emptyList()
                }
            } else emptyList()
            
            // For example, 0 channels, 0 movies and 12 series still count as ready, so true is
            // returned.
            isContentReady = liveChannels.isNotEmpty() || movies.isNotEmpty() || series.isNotEmpty()
            Log.d("ContentCache", "✅ PERSISTENT CACHE LOADED: ${liveChannels.size} channels, ${movies.size} movies, ${series.size} series")
            return isContentReady
        } catch (e: Exception) {
            Log.e("ContentCache", "Failed to load content from disk", e)
            return false
        }
    }
    
    /**
     * Empties memory only; the files under content_cache stay, so a later loadFromDisk can bring
     * the lists back.
     */
    fun clearCache() {
        liveChannels = emptyList()
        movies = emptyList()
        series = emptyList()
        isContentReady = false
        Log.d("ContentCache", "Cache cleared")
    }
    
    /**
     * Removes the folder with all three files. The Boolean from deleteRecursively is ignored, so a
     * partial delete is still logged as cleared.
     */
    fun clearDiskCache(context: Context) {
        try {
            val cacheDir = File(context.cacheDir, "content_cache")
            if (cacheDir.exists()) {
                cacheDir.deleteRecursively()
            }
            Log.d("ContentCache", "Disk cache cleared")
        } catch (e: Exception) {
            Log.e("ContentCache", "Failed to clear disk cache", e)
        }
    }
    
    fun hasContent(): Boolean {
        // Needs both the flag and at least one item: after cacheContent with three empty lists the
        // flag is true but this returns false.
        val result = isContentReady && (liveChannels.isNotEmpty() || movies.isNotEmpty() || series.isNotEmpty())
        Log.d("ContentCache", "hasContent() check: isContentReady=$isContentReady, channels=${liveChannels.size}, movies=${movies.size}, series=${series.size}, result=$result")
        return result
    }
}
