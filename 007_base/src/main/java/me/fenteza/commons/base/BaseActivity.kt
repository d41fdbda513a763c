/*
 * Provides a shared base for activities. Subclasses supply a content view and receive onViewReady
 * once that view is set. The base also wraps the context with a stored language and offers helpers
 * for a progress dialog, edge-to-edge layout, keyboard hiding, navigation and toast or snackbar
 * messages. attachBaseContext runs before onCreate, so the language read from CommonsPersistDB is
 * in place before setContentView inflates anything. The progress dialog lives in one field that
 * dialogProgress creates lazily and then reuses. Both dialogProgress and dismissProgress post to
 * the main looper, so they can be called from any thread and run in the order they were posted.
 */
package me.fenteza.commons.base

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.Snackbar
import me.fenteza.commons.R
import me.fenteza.commons.databases.config.CommonsPersistDB
import me.fenteza.commons.settings.AppLanguageUtil
import me.fenteza.loader.progress.LoaderProgress

abstract class BaseActivity : AppCompatActivity() {

    private var loaderProgress: LoaderProgress? = null

    /**
     * Read in onCreate before onViewReady and passed straight to setContentView, so a subclass
     * must be able to build it by that point.
     */
    protected abstract val contentView: View?
    protected abstract fun onViewReady(savedInstanceState: Bundle?, intent: Intent?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is attached first so that onViewReady can already look up children of the
        // layout.
        setContentView(contentView)
        onViewReady(savedInstanceState, intent)
    }

    override fun attachBaseContext(base: Context) {
        // Runs before onCreate, so the stored language is read through a new CommonsPersistDB on
        // the raw base context. The context returned by AppLanguageUtil then becomes the
        // activity's base for all later resource lookups.
        val commonsPersistDB = CommonsPersistDB(base)
        val language = commonsPersistDB.language()
        super.attachBaseContext(
            AppLanguageUtil(base)
                .language(language)
        )
    }

    /**
     * To build my progress loader dialog
     *
     * @param message       progress message
     * @param cancelable    isCanceable flag
     * @param onOutTouchDismiss   dismiss dialog on touch outside dialog
     */
    protected fun buildProgress(
        message: String = "Please wait",
        cancelable: Boolean = false,
        onOutTouchDismiss: Boolean = false
    ) {
        // Each call replaces the field with a new dialog, so a previous instance that is still
        // showing can no longer be reached through loaderProgress.
        this.loaderProgress = LoaderProgress.Builder(this)
            .direction(100)
            .themeColor(Color.WHITE)
            .fadeColor(Color.DKGRAY)
            .text(message)
            .build()
        loaderProgress?.setCancelable(cancelable)
        loaderProgress?.setCanceledOnTouchOutside(onOutTouchDismiss)
    }

    protected fun dialogProgress() {
        // The null check and build happen inside the posted block, so calls from any thread are
        // run one after another on the main thread and build at most one dialog between them.
        Handler(Looper.getMainLooper()).post {
            if (loaderProgress == null) {
                buildProgress("Please wait..")
                if (!loaderProgress!!.isShowing) {
                    loaderProgress!!.show()
                }
            } else if (!loaderProgress!!.isShowing) {
                loaderProgress!!.show()
            }
        }
    }

    protected fun dismissProgress() {
        // Posted like dialogProgress, so a dismiss queued after a show runs after it. If no dialog
        // was ever built, the safe call does nothing.
        Handler(Looper.getMainLooper()).post {
            if (loaderProgress?.isShowing == true) {
                loaderProgress?.dismiss()
            }
        }
    }

    /**
     * To prepare transparent statusbar
     */
    protected fun edge2Edge() {

        val rootView = window.decorView

        // Lets the decor view apply the insets as usual, then returns a copy with the top set to 0
        // so the content does not pad for the status bar. Left, right and bottom keep their
        // values.
        rootView.setOnApplyWindowInsetsListener { v, insets ->
            // drop the top inset so the content is drawn below the status bar
            val defaultInsets = v.onApplyWindowInsets(insets)
            defaultInsets.replaceSystemWindowInsets(
                defaultInsets.systemWindowInsetLeft,
                0,
                defaultInsets.systemWindowInsetRight,
                defaultInsets.systemWindowInsetBottom
            )
        }

        // request apply for rootview
        ViewCompat.requestApplyInsets(rootView)

        // Colors the status bar with R.color.transparent so the content drawn beneath it shows
        // through.
        window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
    }

    /**
     * To find the margin to apply below the status bar,
     * it depends on your screen density.
     **/
    protected fun statusBarHeight(res: Resources): Int {
        // Converts a fixed 24dp to pixels: at density 2.75, 24 * 2.75 = 66.0, which truncates to
        // 66.
        return (24 * res.displayMetrics.density).toInt() // statusbar = 24dp;
    }

    /**
     * To return to the previously referred location
     */
    protected fun setBack() {
        // When the activity has no support action bar, nothing is changed.
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * To hide the displayed keyboard
     */
    protected fun hideKeyboard() {
        try {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hiding the keyboard needs the window token of a focused view, so with nothing
            // focused the call is skipped.
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add fragment to back stack", e)
        }

    }

    // code to post/handler request for permission
    private fun permission(permission: String) {
        // Below API 23 no runtime request is made. From API 23 on, only a permission not yet
        // granted is requested, with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(
                this,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            requestPermissions(arrayOf(permission), 0)
        }
    }

    protected fun openActivity(activity: Class<*>?) {
        val opener = Intent(this, activity)
        // FLAG_ACTIVITY_NEW_TASK is added to every launch made through this helper.
        opener.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(opener)
    }

    protected fun toast(message: String?) {
        // Posted to the main looper so the toast can be requested from worker threads.
        Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    protected fun snackbar(target: View?, message: String?) {
        Handler(Looper.getMainLooper()).post {
            // Both arguments are asserted non-null inside the posted block, so a null throws later
            // on the main thread rather than at the call site.
            Snackbar.make(
                target!!,
                message!!,
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG = BaseActivity::class.java.simpleName
    }
}
