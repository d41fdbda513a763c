/*
 * Base for activities that gives each subclass the same start-up path and a set of UI helpers.
 * Before onCreate, attachBaseContext swaps in a context built for the language code stored in
 * CommonsPersistDB. onCreate then sets the view from getContentView and hands control to
 * onViewReady. One progressDialog field is shared by the build, show and dismiss helpers. The
 * show, dismiss, toast and snackbar helpers post to the main looper, so calls from any thread run
 * there in the order they were posted.
 */
package me.fenteza.commons.base

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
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
import me.fenteza.commons.ui.loader.DialogProgressBars
import me.fenteza.commons.settings.AppLanguageUtil

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Each build helper overwrites this reference, so dismissProgress only reaches the dialog
     * built most recently.
     */
    private var progressDialog: DialogProgressBars? = null

    protected abstract fun getContentView(): View?

    protected abstract fun onViewReady(savedInstanceState: Bundle?, intent: Intent?)

    /**
     * The view is set before onViewReady runs, so subclasses can look up child views there; the
     * launching Intent is passed through unchanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentView())
        onViewReady(savedInstanceState, intent)
    }

    /**
     * Runs before onCreate. The stored code is read with the raw base context, and the context
     * that AppLanguageUtil returns for that code becomes the activity's base context.
     */
    override fun attachBaseContext(base: Context) {
        val code = CommonsPersistDB(base).language()
        super.attachBaseContext(AppLanguageUtil(base).language(code))
    }

    /**
     * Builds and shows the dialog at once, on the calling thread, unlike dialogProgress, which
     * posts to the main looper.
     */
    protected fun buildProgress(message: String = "Please wait", cancelable: Boolean = false) {
        progressDialog = DialogProgressBars(this)
            .setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE)
            .setLabel(message).setCancellable(cancelable).setAnimationSpeed(2).setDimAmount(0.5f).show()
    }

    /**
     * Same spinner as buildProgress but with a second details line and no default arguments.
     */
    fun spinnerProgress(title: String, detail: String, cancelable: Boolean) {
        progressDialog = DialogProgressBars(this)
            .setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE)
            .setLabel(title).setDetailsLabel(detail)
            .setCancellable(cancelable).setAnimationSpeed(2).setDimAmount(0.5f).show()
    }

    /**
     * Reuses an existing dialog and shows it only if it is hidden; otherwise it builds one with a
     * fixed label.
     */
    protected fun dialogProgress() {
        Handler(Looper.getMainLooper()).post {
            if (progressDialog == null) {
                buildProgress("Please wait..", false)
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            } else {
                if (!progressDialog!!.isShowing) {
                    progressDialog!!.show()
                }
            }
        }
    }

    /**
     * Does nothing without a dialog; posting keeps it ordered after any show posted before it.
     */
    protected fun dismissProgress() {
        Handler(Looper.getMainLooper()).post {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        }
    }

    protected fun edge2Edge() {
        val decorView = window.decorView
        // Drop the top system inset so content draws behind the status bar
        decorView.setOnApplyWindowInsetsListener { v, insets ->
            val defaultInsets = v.onApplyWindowInsets(insets)
            // Keeps the left, right and bottom insets but sets the top to zero, e.g. insets (0,
            // 63, 0, 126) become (0, 0, 0, 126).
            defaultInsets.replaceSystemWindowInsets(defaultInsets.systemWindowInsetLeft,
                0,
                defaultInsets.systemWindowInsetRight,
                defaultInsets.systemWindowInsetBottom)
        }
        ViewCompat.requestApplyInsets(decorView)
        window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
    }

    /**
     * A fixed 24dp converted to pixels rather than a value read from the system; at density 2.625
     * this gives 63, and toInt truncates, so density 1.33 gives 31.
     */
    protected fun statusBarHeight(res: Resources): Int {
        return (24 * res.displayMetrics.density).toInt()
    }

    /**
     * Does nothing when the activity has no support action bar.
     */
    protected fun setBack() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Does nothing when no view holds focus; any exception is logged rather than thrown.
     */
    protected fun hideKeyboard() {
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            val view = currentFocus
            if (view != null) imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to add fragment to back stack", ex)
        }
    }

    /**
     * Requests only when the permission is not already granted, and only on API 23 or later, where
     * Activity.requestPermissions exists; request code 0 is what the result callback receives.
     */
    private fun permission(permission: String) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(permission), 0)
            }
        }
    }

    protected fun openActivity(activity: Class<*>?) {
        val opener = Intent(this, activity)
        // FLAG_ACTIVITY_NEW_TASK starts the target in a new task where the target's launch
        // settings allow it.
        opener.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(opener)
    }

    protected fun toast(message: String?) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this@BaseActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Both arguments must be non-null: they are unwrapped with !! inside the posted block, so a
     * null throws on the main thread when the block runs, not at the call.
     */
    protected fun snackbar(target: View?, message: String?) {
        Handler(Looper.getMainLooper()).post {
            Snackbar.make(target!!, message!!, Snackbar.LENGTH_SHORT).show()
        }
    }

    companion object {
        private val TAG = BaseActivity::class.java.simpleName
    }
}
