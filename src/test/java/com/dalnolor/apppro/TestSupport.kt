package com.dalnolor.apppro

import android.app.Activity
import android.content.Intent
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the main looper, moving its clock on, until [condition] holds; work on the IO dispatcher
 * goes on in real time meanwhile.
 */
fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs} ms")
        Thread.sleep(10)
    }
}

/** Waits for the next activity that [activity] starts and returns its intent. */
fun nextStarted(activity: Activity): Intent {
    var intent: Intent? = null
    waitUntil { shadowOf(activity).nextStartedActivity.also { intent = it } != null }
    return intent!!
}
