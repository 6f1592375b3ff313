package com.dalnolor.apppro

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnolor.apppro.data.model.Playlist
import com.dalnolor.apppro.data.model.PlaylistType
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.XtreamStubServer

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

/** Lays [recycler] out on a large screen and returns the rows it shows. */
fun shownRows(recycler: RecyclerView): List<View> {
    recycler.measure(0, 0)
    recycler.layout(0, 0, 4000, 6000)
    return (0 until recycler.childCount).map { recycler.getChildAt(it) }
}

/** The text of view [id] in each row that [recycler] shows. */
fun shownTexts(recycler: RecyclerView, id: Int): List<String> =
    shownRows(recycler).map { it.findViewById<TextView>(id).text.toString() }

/** The stand-in's demo account as the app's playlist. */
fun demoPlaylist(server: XtreamStubServer) =
    Playlist(name = "Test", url = server.baseUrl, type = PlaylistType.XTREAM, username = "demo", password = "demo123")

/** Starts an HTTP server on a free loopback port that answers each request with [handler] on a thread of its own. */
fun localServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { handler(it) }
        start()
    }
