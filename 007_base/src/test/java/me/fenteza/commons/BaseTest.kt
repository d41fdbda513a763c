/*
 * Tests BaseActivity and BaseFragment in Robolectric through two small subclasses that call their
 * helpers. The activity test covers the language set through CommonsPersistDB, the content view,
 * the default progress dialog and the UI helpers. The fragment test covers the view, the dialog,
 * opening an activity, the toast and a drawable, with the fragment added to a plain
 * FragmentActivity. texts gathers every TextView's text, and idle drains the main looper before
 * each check.
 */
package me.fenteza.commons

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.FragmentActivity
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
 * A group contributes only its children's texts, and a leaf that is not a TextView contributes
 * nothing. Visibility is not checked, so hidden texts are included.
 */
fun texts(view: View): List<CharSequence> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else listOfNotNull((view as? TextView)?.text)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

class SevenActivity : BaseActivity() {
    var viewWasSet = false
    val input by lazy { EditText(this) }
    override val contentView: View get() = input
    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompat needs one of its themes before super.onCreate. The DarkActionBar variant also
        // supplies the supportActionBar read by the test.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
    }
    override fun onViewReady(savedInstanceState: Bundle?, intent: Intent?) { viewWasSet = input.parent != null }
    // dialogProgress takes no text; the tests expect it to show only "Please wait..".
    fun progress(show: Boolean) = if (show) dialogProgress() else dismissProgress()
    fun helpers() {
        edge2Edge(); setBack(); hideKeyboard(); openActivity(SevenActivity::class.java)
        toast("toasted"); snackbar(input, "snacked")
    }
    fun statusBar() = statusBarHeight(resources)
}

class SevenFragment : BaseFragment() {
    var createdWithView = false
    /**
     * A bare TextView serves as the fragment's view, so onViewCreated sees view as non-null.
     */
    override fun getContentView(inflater: LayoutInflater?, container: ViewGroup?): View = TextView(context)
    override fun onViewCreated(savedInstance: Bundle?) { createdWithView = view != null }
    fun progress(show: Boolean) = if (show) dialogProgress() else dismissProgress()
    fun open() = openActivity(SevenActivity::class.java)
    fun helpers() = open().also { showToast("fragment toast") }
    /**
     * The test only checks that the result is not null.
     */
    fun drawable() = getDrawable(R.color.transparent)
}

@RunWith(RobolectricTestRunner::class)
class BaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun activityLanguageViewProgressAndHelpers() {
        // The language is stored before the activity is built, so its resources start in Italian.
        CommonsPersistDB(app).setLanguage("it")
        val activity = Robolectric.buildActivity(SevenActivity::class.java).setup().get()
        assertEquals("it", activity.resources.configuration.locales[0].language)
        assertTrue(activity.viewWasSet)

        // One dismiss with nothing shown, then two shows back to back and a third after the looper
        // drains. Exactly one dialog may be recorded as shown, so repeated shows must not stack
        // dialogs.
        activity.progress(false)
        repeat(2) { activity.progress(true) }
        idle()
        activity.progress(true)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // The default dialog shows only the text "Please wait..".
        assertEquals(listOf("Please wait.."), texts(dialog.window!!.decorView))
        activity.progress(false)
        idle()
        assertFalse(dialog.isShowing)

        // Focus and a shown soft keyboard are set up first, so hideKeyboard has something to hide.
        shadowOf(activity).setCurrentFocus(activity.input)
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(activity.input, 0)
        activity.helpers()
        idle()
        assertEquals(0, activity.window.statusBarColor)
        // 24 dp converted to pixels and truncated: at density 1.5 this is 36.
        assertEquals((24 * activity.resources.displayMetrics.density).toInt(), activity.statusBar())
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertTrue(shadowOf(activity).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("toasted", ShadowToast.getTextOfLatestToast())
        assertTrue("snacked" in texts(activity.window.decorView))
    }

    @Test
    fun fragmentViewProgressAndHelpers() {
        // commitNow runs the transaction at once, so onViewCreated has run before the check.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SevenFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertTrue(fragment.createdWithView)
        fragment.progress(false)
        // A fragment that was never added to a host calls openActivity, and the call must return
        // without throwing.
        SevenFragment().open()
        fragment.progress(true)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Please wait.."), texts(dialog.window!!.decorView))
        fragment.progress(false)
        idle()
        assertFalse(dialog.isShowing)
        // helpers opens SevenActivity through the host and then toasts. The started intent is read
        // from the host's shadow.
        fragment.helpers()
        idle()
        assertEquals(SevenActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertEquals("fragment toast", ShadowToast.getTextOfLatestToast())
        assertNotNull(fragment.drawable())
    }
}
