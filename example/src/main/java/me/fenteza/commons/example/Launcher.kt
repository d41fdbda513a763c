/*
 * report runs the example app end to end inside Robolectric and returns six lines of text. start
 * prints those lines as a JUnit test. main runs that test through JUnitCore, prints each failure's
 * trace and exits with 0 on success or 1 on any failure. ExampleTest calls report directly and
 * compares its lines.
 */
package me.fenteza.commons.example

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import me.fenteza.commons.R
import me.fenteza.commons.activities.web.WebViewerActivity
import me.fenteza.commons.databases.EncryptedPreferences
import me.fenteza.commons.managers.FingerPrintingManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.system.exitProcess

/**
 * Boots the example app in Robolectric, the Android host here, presses its button and prints what
 * happened. Robolectric's WebView fetches no page, so the launcher tells the viewer the page finished,
 * as a WebView would.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() = report().forEach(::println)

    companion object {
        fun report(): List<String> {
            val app = RuntimeEnvironment.getApplication()
            // Polls every 50 ms for up to 20 s until the file holds four or more entries, so the
            // fingerprint and device id read below have been written by the background work. If
            // the deadline passes, the loop simply ends.
            val saved = app.getSharedPreferences(FingerPrintingManager.FINGERPRINT_TAG, Context.MODE_PRIVATE)
            val deadline = System.currentTimeMillis() + 20_000
            while (saved.all.size < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val device = EncryptedPreferences(app, FingerPrintingManager.FINGERPRINT_TAG)

            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            // Drains the main looper, so the toast posted in onViewReady exists before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            val toast = ShadowToast.getTextOfLatestToast()
            activity.button.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric does not start the intent by itself. The intent the click started is
            // taken from the activity's shadow and used to build the viewer.
            val viewer = Robolectric.buildActivity(WebViewerActivity::class.java, shadowOf(activity).nextStartedActivity)
                .setup().get()
            val webView = viewer.requireViewById<WebView>(R.id.webView)
            val url = shadowOf(webView).lastLoadedUrl
            // Fires onPageFinished by hand with the loaded URL, so the viewer handles the end of a
            // load before its toolbar title is read.
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            return listOf(
                "application: ${app.javaClass.name}",
                "fingerprint: ${device.load("fingerprint", "")}",
                "device id: ${device.load("deviceId", "")}",
                "activity: ${activity.javaClass.simpleName} shows \"${activity.button.text}\" and toasted \"$toast\"",
                "web viewer loaded: $url",
                "toolbar title: ${viewer.requireViewById<Toolbar>(R.id.toolbar).title}"
            )
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
