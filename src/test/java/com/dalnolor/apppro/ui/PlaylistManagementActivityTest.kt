package com.dalnolor.apppro.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlaylistManagementActivityTest {

    @Test
    fun launcherOpensPlaylistHome() {
        val activity = Robolectric.buildActivity(PlaylistManagementActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        assertEquals("Fire IPTV", activity.findViewById<TextView>(R.id.app_name_text).text.toString())
        assertEquals("v1.0", activity.findViewById<TextView>(R.id.version_text).text.toString())
        assertTrue(activity.findViewById<RecyclerView>(R.id.playlists_recycler) != null)
    }
}
