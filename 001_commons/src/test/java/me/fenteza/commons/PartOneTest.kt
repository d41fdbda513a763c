/*
 * Robolectric tests for the commons base activity and fragment, the Commons entry point, the
 * stored theme and language, the loader progress dialog and the view pager adapter. OneActivity
 * and OneFragment expose the base classes' protected helpers as public calls and record what the
 * lifecycle hooks saw, so the tests can drive them and check the results. Values kept by
 * CommonsPersistDB are written before Commons or an activity is built, because those read them as
 * they are created. Tasks posted to the main looper run only after idle(), so each dialog or toast
 * check comes after it.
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
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import me.fenteza.commons.adapters.ViewPagerAdapter
import me.fenteza.commons.base.BaseActivity
import me.fenteza.commons.base.BaseFragment
import me.fenteza.commons.databases.config.CommonsPersistDB
import me.fenteza.loader.progress.LoaderProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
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
 * Gathers the text of every TextView under a view, depth first in child order, so that a dialog's
 * or window's strings can be compared as one list; hidden TextViews are counted too.
 */
fun texts(view: View): List<CharSequence> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else listOfNotNull((view as? TextView)?.text)

/**
 * Runs the tasks queued on the main looper, so that the shows and dismisses they post have
 * finished before the next assertion.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * A BaseActivity whose content is a single EditText, kept in input so the keyboard and snackbar
 * helpers have a view to act on.
 */
class OneActivity : BaseActivity() {
    // Set by onViewReady to whether the content view was already attached and the "page" extra; it
    // stays null if onViewReady never runs.
    var readyWith: Pair<Boolean, String?>? = null
    lateinit var input: EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        // The AppCompat theme must be in place before super.onCreate, because an AppCompat
        // activity refuses to start without one; setBack later needs the action bar that this
        // theme provides.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
    }
    override fun getContentView(): View = EditText(this).also { input = it }
    override fun onViewReady(savedInstanceState: Bundle?, intent: Intent?) {
        // A non-null parent shows that the view from getContentView was attached before
        // onViewReady ran.
        readyWith = (input.parent != null) to intent?.getStringExtra("page")
    }
    fun progress(show: Boolean) = if (show) dialogProgress() else dismissProgress()
    fun helpers() {
        // All helpers run in one call, so the test checks their combined effects afterwards:
        // transparent status bar, up arrow, closed keyboard, started activity, toast and snackbar.
        edge2Edge(); setBack(); hideKeyboard(); openActivity(OneActivity::class.java)
        toast("toasted"); snackbar(input, "snacked")
    }
    fun statusBar() = statusBarHeight(resources)
}

class OneFragment : BaseFragment() {
    var createdWithView = false
    override fun getContentView(inflater: LayoutInflater?, container: ViewGroup?): View = TextView(context)
    /**
     * Stays false unless the fragment's view already exists when this hook is called.
     */
    override fun onViewCreated(savedInstance: Bundle?) { createdWithView = view != null }
    fun progress(show: Boolean) = if (show) dialogProgress() else dismissProgress()
    fun open() = openActivity(OneActivity::class.java)
    fun helpers() = open().also { showToast("fragment toast") }
    fun drawable() = getDrawable(R.color.transparent)
}

/**
 * xxhdpi fixes the density at 3, so a 24 dp status bar comes out at 72 px in the helper test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class PartOneTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun commonsSetsNightModeFromTheStoredTheme() {
        // Pairs each stored theme number with the night mode Commons is expected to set. Commons
        // is built anew in each pass, because the constructor alone is expected to apply the
        // stored theme.
        val modes = mapOf(0 to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, 1 to AppCompatDelegate.MODE_NIGHT_NO,
            2 to AppCompatDelegate.MODE_NIGHT_YES, 7 to AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        for ((theme, mode) in modes) {
            CommonsPersistDB(app).setTheme(theme)
            val commons = Commons(app)
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            // Both helpers are expected to hold the very application that Commons was given.
            assertSame(app, commons.miui().application)
            assertSame(app, commons.autostart().application)
        }
    }

    @Test
    fun activityStartsInTheStoredLanguageWithItsView() {
        // The language is stored before the activity is built, because the activity applies it as
        // it starts.
        CommonsPersistDB(app).setLanguage("fr")
        val activity = Robolectric.buildActivity(OneActivity::class.java,
            Intent(app, OneActivity::class.java).putExtra("page", "home")).setup().get()
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        assertEquals(true to "home", activity.readyWith)
    }

    @Test
    fun activityProgressAndHelpers() {
        val activity = Robolectric.buildActivity(OneActivity::class.java).setup().get()
        // Dismissing before anything was shown comes first, to check that it does nothing and does
        // not throw.
        activity.progress(false)
        activity.progress(true)
        idle()
        // The dialog is expected to be a LoaderProgress that shows only the default wait text.
        val dialog = ShadowDialog.getLatestDialog() as LoaderProgress
        assertTrue(dialog.isShowing)
        assertEquals(listOf("Please wait.."), texts(dialog.window!!.decorView))
        activity.progress(false)
        idle()
        assertFalse(dialog.isShowing)

        // Focus and the soft keyboard are set up first, so that hideKeyboard has a visible
        // keyboard to close.
        shadowOf(activity).setCurrentFocus(activity.input)
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(activity.input, 0)
        activity.helpers()
        idle()
        // 0 is a fully transparent colour, which edge2Edge is expected to leave.
        assertEquals(0, activity.window.statusBarColor)
        assertEquals(72, activity.statusBar())
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(OneActivity::class.java.name, opened.component!!.className)
        // openActivity is expected to add FLAG_ACTIVITY_NEW_TASK to the intent it starts.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("toasted", ShadowToast.getTextOfLatestToast())
        // The snackbar's text is looked for in the activity's decor view, under which its view is
        // expected to be added.
        assertTrue("snacked" in texts(activity.window.decorView))
    }

    @Test
    fun fragmentViewProgressAndHelpers() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = OneFragment()
        // commitNow runs the transaction at once, so the fragment's view exists for the assertions
        // that follow.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertTrue(fragment.createdWithView)
        assertTrue(fragment.view is TextView)
        fragment.progress(false)
        // Both a dismiss with nothing shown and an openActivity from a fragment that was never
        // attached are expected to pass without throwing.
        OneFragment().open()

        fragment.progress(true)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as LoaderProgress
        assertEquals(listOf("Please wait.."), texts(dialog.window!!.decorView))
        fragment.progress(false)
        idle()
        assertFalse(dialog.isShowing)

        fragment.helpers()
        idle()
        // The start made from the attached fragment is recorded against its host activity.
        assertEquals(OneActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertEquals("fragment toast", ShadowToast.getTextOfLatestToast())
        assertNotNull(fragment.drawable())
    }

    @Test
    fun viewPagerAdapterServesPagesInOrder() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Pages are expected back by index in the order they were added, and count is the number
        // added.
        val adapter = ViewPagerAdapter(host.supportFragmentManager)
        val first = Fragment()
        val second = Fragment()
        adapter.addFragment(first)
        adapter.addFragment(second)
        assertEquals(2, adapter.count)
        assertSame(first, adapter.getItem(0))
        assertSame(second, adapter.getItem(1))
    }
}
