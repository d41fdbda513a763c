/*
 * Robolectric tests for a second set of base helpers: Commons.init, background fingerprinting in
 * BaseApplication, the language and ids read from the "fenteza.intprint" file, progressDialog with
 * DialogProgressBars styles and its updates, and WebViewerActivity titles and back handling.
 * Stored values are written through EncryptedPreferences before the classes that read them are
 * built. The dialog checks use shownTexts on the latest dialog's decor view after idle(), because
 * shows and dismisses are posted to the main looper. androidId is read live from the platform
 * settings, so it can be compared with the stored device id.
 */
package me.fenteza.commons

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import me.fenteza.commons.activities.web.WebViewerActivity
import me.fenteza.commons.base.BaseActivity
import me.fenteza.commons.base.BaseApplication
import me.fenteza.commons.base.BaseFragment
import me.fenteza.commons.databases.EncryptedPreferences
import me.fenteza.commons.ui.loader.DialogProgressBars
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Lists a view and then all of its descendants, depth first in child order.
 */
fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

/**
 * Texts of the TextViews that are themselves VISIBLE, as plain strings.
 */
fun shownTexts(view: View) = allViews(view).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

class FourActivity : BaseActivity() {
    lateinit var input: EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
    }
    override fun getContentView(): View = EditText(this).also { input = it }
    override fun onViewReady(savedInstanceState: Bundle?, intent: Intent?) {}
    // The fingerprint and device id as BaseActivity reports them.
    fun ids() = fingerprint() to deviceId()
    // maxProgress is given by name, so any other parameters keep their defaults.
    fun progress(message: String, style: DialogProgressBars.Style, max: Int) = progressDialog(message, style, maxProgress = max)
    fun update(progress: Int, message: String) = updateProgressDialog(progress, message)
    fun dismiss() = dismissProgressDialog()
    fun helpers() {
        transparentStatusBar(); open(FourActivity::class.java)
        toast("short", Toast.LENGTH_SHORT); snackbar(input, "snacked", Snackbar.LENGTH_SHORT)
    }
}

class FourFragment : BaseFragment() {
    override fun getContentView(inflater: LayoutInflater?, container: ViewGroup?): View = TextView(context)
    override fun onViewCreated(savedInstance: Bundle?) {}
    /**
     * The default style is expected to be the spinner, which shows only the message.
     */
    fun progress(show: Boolean) = if (show) progressDialog("Fetching") else dismissProgress()
    fun start() = open(FourActivity::class.java)
    fun helpers() = start().also { toast("fragment toast") }
    fun image() = drawable(R.color.transparent)
}

@RunWith(RobolectricTestRunner::class)
class PartFourTest {
    private val app = RuntimeEnvironment.getApplication()
    private val androidId get() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)

    @Test
    fun commonsInitFingerprintsThenSetsTheTheme() {
        // Here the theme number is saved under "app_theme" in the default encrypted file, and
        // init() has to be called for the night mode to change.
        val modes = mapOf(0 to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, 1 to AppCompatDelegate.MODE_NIGHT_NO,
            2 to AppCompatDelegate.MODE_NIGHT_YES, 9 to AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        for ((theme, mode) in modes) {
            EncryptedPreferences(app).save("app_theme", theme)
            Commons(app).init()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
        // init is also expected to save a 64-character fingerprint in the default file.
        assertEquals(64, EncryptedPreferences(app).load("fingerprint", "")!!.length)
    }

    @Test
    @Config(application = BaseApplication::class)
    fun applicationFingerprintsInTheBackground() {
        assertEquals(64, EncryptedPreferences(app).load("fingerprint", "")!!.length)
        val file = app.getSharedPreferences("fenteza.intprint", 0)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms, for at most 20 seconds, until the file holds at least four entries,
        // then reads the values that the background work saved.
        while (file.all.size < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val saved = EncryptedPreferences(app, "fenteza.intprint")
        assertEquals(androidId, saved.load("deviceId", ""))
        assertEquals(64, saved.load("fingerprint", "")!!.length)
    }

    @Test
    fun activityLanguageFingerprintAndProgress() {
        // The language is read from the "lang" key in this file as the activity starts.
        EncryptedPreferences(app, "fenteza.intprint").save("lang", "fr")
        val activity = Robolectric.buildActivity(FourActivity::class.java).setup().get()
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        val (fingerprint, deviceId) = activity.ids()
        assertEquals(EncryptedPreferences(app, "fenteza.intprint").load("fingerprint", ""), fingerprint)
        assertEquals(androidId, deviceId)

        // A dismiss before any dialog is expected to do nothing.
        activity.dismiss()
        activity.progress("Loading", DialogProgressBars.Style.SPIN_INDETERMINATE, 100)
        idle()
        val first = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Loading"), shownTexts(first.window!!.decorView))
        // A second progressDialog call is expected to replace the first with a new dialog and
        // close the old one.
        activity.progress("Uploading", DialogProgressBars.Style.BAR_DETERMINATE, 10)
        idle()
        val second = ShadowDialog.getLatestDialog()
        assertFalse(first.isShowing)
        // An update is expected to set the bar's progress and show the text as the details label
        // under the message.
        activity.update(4, "4 of 10")
        assertEquals(listOf("Uploading", "4 of 10"), shownTexts(second.window!!.decorView))
        // single() needs exactly one visible ProgressBar; in bar style the spinner is GONE, so the
        // bar with max 10 is the one found.
        val bar = allViews(second.window!!.decorView).filterIsInstance<ProgressBar>().single { it.visibility == View.VISIBLE }
        assertEquals(4 to 10, bar.progress to bar.max)
        activity.dismiss()
        idle()
        assertFalse(second.isShowing)

        activity.helpers()
        idle()
        assertEquals(0, activity.window.statusBarColor)
        assertTrue(shadowOf(activity).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The duration passed to toast is expected to be kept.
        assertEquals("short" to Toast.LENGTH_SHORT, ShadowToast.getTextOfLatestToast() to ShadowToast.getLatestToast().duration)
        assertTrue("snacked" in shownTexts(activity.window.decorView))
    }

    @Test
    fun fragmentProgressAndHelpers() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = FourFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.progress(false)
        // Starting from a fragment that was never attached is expected not to throw.
        FourFragment().start()
        fragment.progress(true)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Fetching"), shownTexts(dialog.window!!.decorView))
        fragment.progress(false)
        idle()
        assertFalse(dialog.isShowing)
        fragment.helpers()
        idle()
        assertTrue(shadowOf(host).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("fragment toast", ShadowToast.getTextOfLatestToast())
        assertNotNull(fragment.image())
    }

    @Test
    fun webViewerLoadsWithUtmTitlesAndGoesBackFirst() {
        val intent = Intent(app, WebViewerActivity::class.java)
            .putExtra(WebViewerActivity.WEBVIEWER_TYPE, WebViewerActivity.TYPE_BROWSABLE_URL)
            .putExtra(WebViewerActivity.WEBVIEWER_URL, "https://example.com/page")
        // Without title extras the toolbar is expected to show "WEB"; with the title enabled and
        // set, it shows that title even after a page load and a followed link.
        for ((extras, title) in listOf(Intent() to "WEB",
            Intent().putExtra(WebViewerActivity.WEBVIEWER_TITLE_ENABLED, true).putExtra(WebViewerActivity.WEBVIEWER_TITLE, "Help") to "Help")) {
            val activity = Robolectric.buildActivity(WebViewerActivity::class.java, Intent(intent).putExtras(extras)).setup().get()
            val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.findViewById<WebView>(R.id.webView).settings.mixedContentMode)
            val loaded = Uri.parse(webView.lastLoadedUrl)
            assertEquals("Example Developer" to "In-App-WebView", loaded.getQueryParameter("utm_source") to loaded.getQueryParameter("utm_medium"))
            // Runs the page start and finish callbacks of the WebView's client, as a real page
            // load would.
            webView.performSuccessfulPageLoadClientCallbacks()
            webView.webViewClient.shouldOverrideUrlLoading(activity.findViewById(R.id.webView), "https://example.com/next")
            idle()
            assertEquals(title, activity.findViewById<Toolbar>(R.id.toolbar).title)
            // Two history entries let the WebView go back once. The first back press is expected
            // to call goBack without finishing, and the second, with nothing left to go back to,
            // finishes the activity.
            listOf(loaded.toString(), "https://example.com/next").forEach(webView::pushEntryToHistory)
            activity.onBackPressed()
            assertEquals(false to 1, activity.isFinishing to webView.goBackInvocations)
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
        }
        // A launch with no extras, and one without the URL, are each expected to be refused with
        // the toast and to finish.
        for (refusedIntent in listOf(Intent(app, WebViewerActivity::class.java), Intent(intent).apply { removeExtra(WebViewerActivity.WEBVIEWER_URL) })) {
            val refused = Robolectric.buildActivity(WebViewerActivity::class.java, refusedIntent).setup().get()
            assertEquals("Unauthorised launch", ShadowToast.getTextOfLatestToast())
            assertTrue(refused.isFinishing)
        }
    }
}
