/*
 * Inflates the TV activity layout and, on a fresh start only, places a TvBrowseFragment into the
 * main_browse_fragment container, committing it at once so it exists before onCreate returns.
 */
package com.dalnolor.apppro.ui.tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment
import com.dalnolor.apppro.R

class TvMainActivity : FragmentActivity() {

    private var fragment: BrowseSupportFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_main)
        
        // On re-creation the fragment manager restores the fragment it already holds, so adding
        // another here would put a second copy in the container.
        if (savedInstanceState == null) {
            val fragment = TvBrowseFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_browse_fragment, fragment)
                .commitNow()
        }
    }
}
