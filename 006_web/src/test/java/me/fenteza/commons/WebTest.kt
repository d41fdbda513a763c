/*
 * Tests WebViewerActivity launched with a browsable URL in Robolectric. The first test runs the
 * whole flow twice, once without a title and once with a title enabled. The second test checks a
 * full-screen launch and the refusal of an intent that has no type. Each case copies the base
 * launch intent, so the extras of one case never reach another.
 */
package me.fenteza.commons

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import me.fenteza.commons.activities.web.WebViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launch = Intent(app, WebViewerActivity::class.java)
        .putExtra(WebViewerActivity.WEBVIEWER_TYPE, WebViewerActivity.TYPE_BROWSABLE_URL)
        .putExtra(WebViewerActivity.WEBVIEWER_URL, "https://example.com/page")

    private fun viewer(intent: Intent) = Robolectric.buildActivity(WebViewerActivity::class.java, intent).setup().get()

    @Test
    fun webViewerLoadsWithUtmTitlesAndGoesBackFirst() {
        // Without title extras the toolbar must end up reading WEB. With WEBVIEWER_TITLE_ENABLED
        // and WEBVIEWER_TITLE set, it must read that title.
        for ((extras, title) in listOf(Intent() to "WEB",
            Intent().putExtra(WebViewerActivity.WEBVIEWER_TITLE_ENABLED, true).putExtra(WebViewerActivity.WEBVIEWER_TITLE, "Help") to "Help")) {
            val activity = viewer(Intent(launch).putExtras(extras))
            val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
            // Mixed content must be refused, and the loaded URL must carry utm_source and
            // utm_medium query parameters with the values below.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.findViewById<WebView>(R.id.webView).settings.mixedContentMode)
            val loaded = Uri.parse(webView.lastLoadedUrl)
            assertEquals("WebViewer by Sample Developer" to "In App WebView", loaded.getQueryParameter("utm_source") to loaded.getQueryParameter("utm_medium"))
            assertTrue(activity.supportActionBar!!.isShowing)
            // Robolectric loads nothing, so the page-load callbacks are fired by hand and a link
            // click is simulated before the title is checked.
            webView.performSuccessfulPageLoadClientCallbacks()
            webView.webViewClient.shouldOverrideUrlLoading(activity.findViewById(R.id.webView), "https://example.com/next")
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(title, activity.findViewById<Toolbar>(R.id.toolbar).title)
            // With two history entries, the first back press must call goBack once and leave the
            // activity running. The second press must finish it.
            listOf(loaded.toString(), "https://example.com/next").forEach(webView::pushEntryToHistory)
            activity.onBackPressed()
            assertEquals(false to 1, activity.isFinishing to webView.goBackInvocations)
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun webViewerGoesFullScreenOrRefusesALaunchWithoutType() {
        // The full_screen extra hides the action bar. An intent with no WEBVIEWER_TYPE must show
        // the "Unauthorised launch" toast and finish.
        assertFalse(viewer(Intent(launch).putExtra("full_screen", true)).supportActionBar!!.isShowing)
        val refused = viewer(Intent(app, WebViewerActivity::class.java))
        assertEquals("Unauthorised launch", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
    }
}
