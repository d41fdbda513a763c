/*
 * Robolectric tests for encrypted preferences, CommonsPersistDB, ad blocking by TrackerControl and
 * CustomWebClient, how the web clients forward events to a ClientCallback, and
 * FingerPrintingManager. Each test builds its objects over the Robolectric application and then
 * reads the stored values back through fresh instances, so it checks what was persisted rather
 * than what a single object holds in memory. The web client tests also cover parallel calls and
 * how links are routed.
 */
package me.fenteza.commons

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebView
import me.fenteza.commons.activities.web.ads.TrackerControl
import me.fenteza.commons.activities.web.clients.CustomChromeClient
import me.fenteza.commons.activities.web.clients.CustomWebClient
import me.fenteza.commons.activities.web.interfaces.ClientCallback
import me.fenteza.commons.databases.EncryptedPreferences
import me.fenteza.commons.databases.config.CommonsPersistDB
import me.fenteza.commons.managers.FingerPrintingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun encryptedPreferencesKeepEachFileApartAndFlushClearsAll() {
        val prefs = EncryptedPreferences(app, "test.file")
        prefs.save("s", "text")
        prefs.save("i", 7)
        prefs.save("b", true)
        prefs.saveTemporary("s", "temp")
        prefs.saveVersionSpes("s", "version")
        // The raw file must not hold the plain string, so values are expected to be transformed
        // before they are stored.
        assertFalse(app.getSharedPreferences("test.file", 0).all.values.contains("text"))

        val again = EncryptedPreferences(app, "test.file")
        assertEquals("text", again.load("s", ""))
        assertEquals(7, again.load("i", 0))
        assertTrue(again.load("b", false))
        assertEquals("temp", again.loadTemporary("s", ""))
        assertEquals("version", again.loadVersionSpes("s", ""))
        // Without a file name another file is used, where "s" is absent, so the default comes
        // back.
        assertEquals("none", EncryptedPreferences(app).load("s", "none"))
        // For missing keys, string is expected to give null and number to give 0.
        assertNull(again.string("missing"))
        assertEquals(0, again.number("missing"))
        // setTrueFalse with only a key is expected to store false, so the default of true is
        // ignored when read.
        again.setTrueFalse("flag")
        assertFalse(again.trueFalse("flag", true))

        // flush is expected to clear normal, temporary and version values alike.
        again.flush()
        assertEquals("gone", again.load("s", "gone"))
        assertEquals("gone", again.loadTemporary("s", "gone"))
        assertEquals("gone", again.loadVersionSpes("s", "gone"))
    }

    @Test
    fun commonsPersistDbKeepsThemeAndLanguage() {
        val db = CommonsPersistDB(app)
        // A fresh store is expected to give theme 0 and language "en"; new instances then read
        // back what was set.
        assertEquals(0, db.theme())
        assertEquals("en", db.language())
        db.setTheme(2)
        db.setLanguage("fr")
        assertEquals(2, CommonsPersistDB(app).theme())
        assertEquals("fr", CommonsPersistDB(app).language())
    }

    @Test
    fun trackerControlBlocksListedHostsAndTheirSubdomains() {
        // A listed host matches, and so does any subdomain of it; a string that is not a URL is
        // expected to give false rather than throw.
        assertTrue(TrackerControl.isAd("https://doubleclick.net/ad"))
        assertTrue(TrackerControl.isAd("https://x.pubads.g.doubleclick.net/ad"))
        assertFalse(TrackerControl.isAd("https://example.com/"))
        assertFalse(TrackerControl.isAd("not a url"))
        val blocked = TrackerControl.createEmptyResource()
        assertEquals("text/plain", blocked.mimeType)
        // The blocking response is text/plain with an empty body, so the first read returns -1.
        assertEquals(-1, blocked.data.read())
    }

    @Test
    fun adRequestsOnParallelThreadsAreAllBlocked() {
        val client = CustomWebClient(app, object : ClientCallback {})
        val missed = AtomicInteger()
        // Four threads each send 2000 ad URLs, 8000 in all; runCatching turns a throw into null,
        // so a failure under concurrency counts as a miss just as a null response does.
        List(4) { t ->
            thread { repeat(2000) { if (runCatching { client.shouldInterceptRequest(null, "https://ads.google.com/$t/$it") }.getOrNull() == null) missed.incrementAndGet() } }
        }.forEach { it.join() }
        assertEquals(0, missed.get())
    }

    @Test
    fun webClientsRouteLinksAndReportToTheCallback() {
        val events = mutableListOf<Any?>()
        val callback = object : ClientCallback {
            override fun onPageStarted(webView: WebView?) { events += "started" }
            override fun onPageFinished(webView: WebView?) { events += "finished" }
            override fun onReceivedIcon(icon: Bitmap?) { events += icon }
            override fun onReceivedTitle(title: String?) { events += title }
            override fun onProgressChanged(newProgress: Int) { events += newProgress }
        }
        // An activity context lets the shadow record the intent the client starts.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        val client = CustomWebClient(activity, callback)

        // An https link is expected to load in the same WebView and return true, while a mailto
        // link goes out in an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/page"))
        assertEquals("https://example.com/page", shadowOf(webView).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:me@example.com"))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("mailto:me@example.com", sent.dataString)

        // The same ad URL is asked for twice, and both requests are expected to be blocked.
        for (i in 1..2) assertEquals("text/plain", client.shouldInterceptRequest(webView, "https://ad.doubleclick.net/x")?.mimeType)
        // A null return lets the WebView load a request that is not an ad.
        assertNull(client.shouldInterceptRequest(webView, "https://example.com/app.js"))

        client.onPageStarted(webView, "https://example.com/", null)
        client.onPageFinished(webView, "https://example.com/")
        val icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val chrome = CustomChromeClient(callback)
        chrome.onProgressChanged(webView, 40)
        chrome.onReceivedTitle(webView, "Title")
        chrome.onReceivedIcon(webView, icon)
        // The order shows that each client callback is forwarded once, in the order of the calls.
        assertEquals(listOf("started", "finished", 40, "Title", icon), events)
    }

    @Test
    fun fingerPrintingManagerFindsAndSavesTheDeviceValues() {
        // init is expected to write both values into the prefs given to the manager; a second
        // manager over the same prefs returns the same fingerprint.
        val prefs = EncryptedPreferences(app, FingerPrintingManager.FINGERPRINT_TAG)
        val manager = FingerPrintingManager(app, prefs)
        manager.init()
        val fingerprint = prefs.load("fingerprint", "")!!
        val deviceId = prefs.load("deviceId", "")!!
        assertEquals(64, fingerprint.length)
        assertTrue(deviceId.isNotEmpty())
        assertEquals(fingerprint, manager.fingerprint())
        assertEquals(deviceId, manager.deviceId())
        assertEquals(fingerprint, FingerPrintingManager(app, prefs).fingerprint())
    }
}
