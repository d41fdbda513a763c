/*
 * Robolectric tests for WebViewerActivity and for the base activity and fragment, including
 * buildProgress, spinnerProgress and the default progress dialog. ThreeActivity and ThreeFragment
 * wrap the protected helpers as public calls. The dialog checks go through latestDialogTexts,
 * which reads only the visible labels of the last dialog, and only while it shows, so a dismissed
 * dialog reads as an empty list. Dismisses are posted to the main looper, so idle() runs before
 * each check that a dialog has closed.
 */
package me.fenteza.commons

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import me.fenteza.commons.activities.web.WebViewerActivity
import me.fenteza.commons.base.BaseActivity
import me.fenteza.commons.base.BaseFragment
import me.fenteza.commons.databases.config.CommonsPersistDB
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Like texts, but skips TextViews that are not VISIBLE, so hidden labels in the progress dialog
 * drop out. Only the TextView's own visibility is checked, not that of its parents.
 */
fun shownTexts(view: View): List<CharSequence> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else listOfNotNull((view as? TextView)?.takeIf { it.visibility == View.VISIBLE }?.text)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Needs some dialog to have been created first, since it reads isShowing from the latest one.
 */
fun latestDialogTexts(): List<CharSequence> = ShadowDialog.getLatestDialog().let {
    if (it.isShowing) shownTexts(it.window!!.decorView) else emptyList()
}

/**
 * Same as OneActivity, plus build, which shows a progress dialog with a given label.
 */
class ThreeActivity : BaseActivity() {
    var readyWith: Pair<Boolean, String?>? = null
    lateinit var input: EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
    }
    override fun getContentView(): View = EditText(this).also { input = it }
    override fun onViewReady(savedInstanceState: Bundle?, intent: Intent?) {
        readyWith = (input.parent != null) to intent?.getStringExtra("page")
    }
    fun build(label: String) = buildProgress(label)
    fun progress(show: Boolean) = if (show) dialogProgress() else dismissProgress()
    fun helpers() {
        edge2Edge(); setBack(); hideKeyboard(); openActivity(ThreeActivity::class.java)
        toast("toasted"); snackbar(input, "snacked")
    }
    fun statusBar() = statusBarHeight(resources)
}

class ThreeFragment : BaseFragment() {
    var createdWithView = false
    override fun getContentView(inflater: LayoutInflater?, container: ViewGroup?): View = TextView(context)
    /**
     * Stays false unless the view already exists when this hook runs.
     */
    override fun onViewCreated(savedInstance: Bundle?) { createdWithView = view != null }
    fun build(label: String) = buildProgress(label)
    fun progress(show: Boolean) = if (show) dialogProgress() else dismissProgress()
    fun open() = openActivity(ThreeActivity::class.java)
    fun helpers() = open().also { showToast("fragment toast") }
    fun drawable() = getDrawable(R.color.transparent)
}

@RunWith(RobolectricTestRunner::class)
class PartThreeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Takes WebViewerActivity through create, start and resume with the given intent.
     */
    private fun viewer(intent: Intent) = Robolectric.buildActivity(WebViewerActivity::class.java, intent).setup().get()

    @Test
    fun webViewerLoadsTheUrlWithUtmAndFollowsThePage() {
        val intent = Intent(app, WebViewerActivity::class.java)
            .putExtra(WebViewerActivity.WEBVIEWER_TYPE, WebViewerActivity.TYPE_BROWSABLE_URL)
            .putExtra(WebViewerActivity.WEBVIEWER_URL, "https://example.com/page")
        val activity = viewer(intent)
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Mixed content is expected to be refused, so an https page cannot pull in http parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // The URL is parsed rather than compared whole, since the path is expected to be kept
        // while the utm_source and utm_medium parameters are added.
        val loaded = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals("/page", loaded.path)
        assertEquals("WebViewer by Jane Doe", loaded.getQueryParameter("utm_source"))
        assertEquals("In App WebView", loaded.getQueryParameter("utm_medium"))
        assertTrue(activity.supportActionBar!!.isShowing)

        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)
        // Progress below 100 shows the bar with that value; at 100 the bar becomes INVISIBLE, so
        // it keeps its space in the layout.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        assertEquals(60 to View.VISIBLE, bar.progress to bar.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.INVISIBLE, bar.visibility)
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Example page")
        assertEquals("Example page", activity.findViewById<Toolbar>(R.id.toolbar).title)

        // A true "full_screen" extra is expected to hide the action bar, which shows by default.
        assertFalse(viewer(Intent(intent).putExtra("full_screen", true)).supportActionBar!!.isShowing)
    }

    @Test
    fun webViewerRefusesALaunchWithoutTypeOrUrl() {
        // Each intent lacks one of type and URL; each launch is expected to show the refusal toast
        // and finish, and the count of two proves one toast per refused launch.
        for (extras in listOf(Intent().putExtra(WebViewerActivity.WEBVIEWER_URL, "https://example.com"),
            Intent().putExtra(WebViewerActivity.WEBVIEWER_TYPE, WebViewerActivity.TYPE_BROWSABLE_URL))) {
            val activity = viewer(Intent(app, WebViewerActivity::class.java).putExtras(extras))
            assertEquals("Unauthorised launch", ShadowToast.getTextOfLatestToast())
            assertTrue(activity.isFinishing)
        }
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun activityStartsInTheStoredLanguageAndShowsProgress() {
        // The language is stored before the build, because the activity applies it as it starts.
        CommonsPersistDB(app).setLanguage("de")
        val activity = Robolectric.buildActivity(ThreeActivity::class.java,
            Intent(app, ThreeActivity::class.java).putExtra("page", "home")).setup().get()
        assertEquals("de", activity.resources.configuration.locales[0].language)
        assertEquals(true to "home", activity.readyWith)

        activity.build("Saving")
        // buildProgress shows only the label; spinnerProgress then adds the details text to the
        // same dialog.
        assertEquals(listOf("Saving"), latestDialogTexts())
        activity.spinnerProgress("Sending", "2 of 3", false)
        assertEquals(listOf("Sending", "2 of 3"), latestDialogTexts())
        activity.progress(false)
        idle()
        assertEquals(emptyList<CharSequence>(), latestDialogTexts())
        // Showing again is expected to bring back the last texts, "Sending" and "2 of 3", rather
        // than the default wait text, so the dialog that was built is reused.
        activity.progress(true)
        idle()
        assertEquals(listOf("Sending", "2 of 3"), latestDialogTexts())
    }

    @Test
    fun activityHelpers() {
        val activity = Robolectric.buildActivity(ThreeActivity::class.java).setup().get()
        // A dismiss before any show is expected to do nothing and not throw.
        activity.progress(false)
        activity.progress(true)
        idle()
        assertEquals(listOf("Please wait.."), latestDialogTexts())

        shadowOf(activity).setCurrentFocus(activity.input)
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(activity.input, 0)
        activity.helpers()
        idle()
        assertEquals(0, activity.window.statusBarColor)
        // The status bar is expected to be 24 dp in pixels; at the default density of 1 that is
        // 24.
        assertEquals((24 * activity.resources.displayMetrics.density).toInt(), activity.statusBar())
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertTrue(shadowOf(activity).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("toasted", ShadowToast.getTextOfLatestToast())
        assertTrue("snacked" in shownTexts(activity.window.decorView))
    }

    @Test
    fun fragmentViewProgressAndHelpers() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ThreeFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertTrue(fragment.createdWithView)
        // A dismiss with nothing shown, and an open from a fragment that was never attached, are
        // both expected to pass without throwing.
        fragment.progress(false)
        idle()
        ThreeFragment().open()

        fragment.build("Saving")
        assertEquals(listOf("Saving"), latestDialogTexts())
        fragment.spinnerProgress("Sending", "2 of 3", false)
        assertEquals(listOf("Sending", "2 of 3"), latestDialogTexts())
        fragment.progress(false)
        idle()
        // After the dismiss the latest dialog no longer shows, so no texts are read.
        assertEquals(emptyList<CharSequence>(), latestDialogTexts())

        fragment.helpers()
        idle()
        assertEquals(ThreeActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertEquals("fragment toast", ShadowToast.getTextOfLatestToast())
        assertNotNull(fragment.drawable())
    }
}
