/*
 * Drives BaseActivity, Commons and BaseApplication in Robolectric and checks the results through
 * shadows and the stored preferences. FiveActivity subclasses BaseActivity to call its helpers
 * from the test and to record whether its content view had been attached by onViewReady. The
 * top-level functions walk a view tree, so assertions can read the texts and progress bars inside
 * a dialog. Dialogs, toasts and snackbars are posted to the paused main looper, so most checks
 * follow an idle() that runs them first.
 */
package me.fenteza.commons

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import me.fenteza.commons.base.BaseActivity
import me.fenteza.commons.base.BaseApplication
import me.fenteza.commons.databases.EncryptedPreferences
import me.fenteza.commons.ui.loader.DialogProgressBars
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * Depth-first and pre-order: the view itself comes first, then each child's subtree in child
 * order. A view that is not a group gives a one-element list.
 */
fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

/**
 * Only a TextView's own visibility is tested, not its parents', so a visible text inside a hidden
 * group is still returned.
 */
fun shownTexts(view: View) = allViews(view).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

/**
 * Runs every task already queued on the main looper, so posted UI work takes effect before the
 * next assertion.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

class FiveActivity : BaseActivity() {
    // Set in onViewReady. It is true only if the EditText given as contentView already has a
    // parent by then.
    var viewWasSet = false
    val input by lazy { EditText(this) }
    override val contentView: View get() = input
    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompat needs one of its themes before super.onCreate. The DarkActionBar variant also
        // supplies the supportActionBar that the helper test reads.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
    }
    override fun onViewReady(savedInstanceState: Bundle?, intent: Intent?) { viewWasSet = input.parent != null }
    fun ids() = fingerprint() to deviceId()
    // Shows a determinate bar with a maximum of 8, or dismisses the dialog.
    fun progress(show: Boolean) =
        if (show) progressDialog("Uploading", DialogProgressBars.Style.BAR_DETERMINATE, maxProgress = 8) else dismissProgressDialog()
    fun update() = updateProgressDialog(3, "3 of 8")
    fun helpers() {
        // Each effect is asserted in activityProgressAndHelpers: status bar colour 0, home-as-up,
        // keyboard hidden, CAMERA requested, a NEW_TASK intent started, the toast and the snackbar
        // text.
        transparentStatusBar(); setBack(); hideKeyboard(); permission(Manifest.permission.CAMERA)
        open(FiveActivity::class.java); toast("toasted"); snackbar(input, "snacked")
    }
    fun statusBar() = statusBarHeight(resources)
    fun ask(permission: String) = permission(permission)
}

@RunWith(RobolectricTestRunner::class)
class PartFiveTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so ANDROID_ID is read again on each use.
     */
    private val androidId get() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)

    @Test
    fun commonsInitFingerprintsThenSetsTheTheme() {
        val modes = mapOf(0 to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, 1 to AppCompatDelegate.MODE_NIGHT_NO,
            2 to AppCompatDelegate.MODE_NIGHT_YES, 3 to AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        for ((theme, mode) in modes) {
            EncryptedPreferences(app).save("app_theme", theme)
            Commons(app).init()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
        assertEquals(64, EncryptedPreferences(app).load("fingerprint", "")!!.length)
    }

    @Test
    @Config(application = BaseApplication::class)
    fun applicationFingerprintsInTheBackground() {
        assertEquals(64, EncryptedPreferences(app).load("fingerprint", "")!!.length)
        val file = app.getSharedPreferences("fenteza.intprint", 0)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 s until the file holds four or more entries. If the
        // deadline passes, the loop just ends and the assertion below reports the failure.
        while (file.all.size < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(androidId, EncryptedPreferences(app, "fenteza.intprint").load("deviceId", ""))
    }

    @Test
    fun activityTakesTheLanguageFromPlainPreferences() {
        // With no lang saved, the locale is en. After lang=es is committed to the plain
        // common_preferences file, a newly built activity must use es. commit, unlike apply,
        // writes before returning.
        assertEquals("en", Robolectric.buildActivity(FiveActivity::class.java).setup().get().resources.configuration.locales[0].language)
        app.getSharedPreferences("common_preferences", 0).edit().putString("lang", "es").commit()
        val activity = Robolectric.buildActivity(FiveActivity::class.java).setup().get()
        assertEquals("es", activity.resources.configuration.locales[0].language)
        assertTrue(activity.viewWasSet)
        val ids = activity.ids()
        // fingerprint() must equal the value stored in fenteza.intprint, and deviceId() must equal
        // ANDROID_ID.
        assertEquals(EncryptedPreferences(app, "fenteza.intprint").load("fingerprint", "") to androidId, ids)
    }

    @Test
    fun activityProgressAndHelpers() {
        val activity = Robolectric.buildActivity(FiveActivity::class.java).setup().get()
        // Dismissing before any dialog exists must not throw. The idle after showing lets the
        // dialog appear before update writes "3 of 8" into it.
        activity.progress(false)
        activity.progress(true)
        idle()
        activity.update()
        val dialog = ShadowDialog.getLatestDialog()
        // The visible texts must be exactly the title and then the update text. Exactly one
        // progress bar must be visible, holding progress 3 of max 8.
        assertEquals(listOf("Uploading", "3 of 8"), shownTexts(dialog.window!!.decorView))
        val bar = allViews(dialog.window!!.decorView).filterIsInstance<ProgressBar>().single { it.visibility == View.VISIBLE }
        assertEquals(3 to 8, bar.progress to bar.max)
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
        // 24 dp converted to pixels and truncated by toInt: at density 2.0 this is 48.
        assertEquals((24 * activity.resources.displayMetrics.density).toInt(), activity.statusBar())
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(shadowOf(activity).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("toasted", ShadowToast.getTextOfLatestToast())
        assertTrue("snacked" in shownTexts(activity.window.decorView))

        // Once RECORD_AUDIO is granted, asking for it must start no request, so the last request
        // stays the CAMERA one from helpers.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.ask(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
