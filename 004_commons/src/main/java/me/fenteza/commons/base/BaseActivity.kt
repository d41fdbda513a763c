/*
 * Serves as the base for activities: it applies the stored language before the context attaches,
 * inflates the subclass's view, builds the fingerprint manager and then hands control to
 * onViewReady. Order matters, because attachBaseContext runs first, and fingerprint() and
 * deviceId() work only once onCreate has set fingerPrintingManager, so not inside getContentView.
 * The rest are UI helpers. The progress, dismiss, toast and snackbar helpers post their work to
 * the main looper, while updateProgressDialog acts on the calling thread.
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
import me.fenteza.commons.databases.EncryptedPreferences
import me.fenteza.commons.managers.FingerPrintingManager
import me.fenteza.commons.ui.loader.DialogProgressBars
import me.fenteza.commons.settings.AppLanguageUtil

abstract class BaseActivity : AppCompatActivity() {
    private var progressDialog: DialogProgressBars? = null
    private lateinit var encryptedPreferences: EncryptedPreferences
    private lateinit var fingerPrintingManager: FingerPrintingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentView())
        // Replaces the instance that attachBaseContext built from the base context with one bound
        // to the activity.
        encryptedPreferences = EncryptedPreferences(this, FingerPrintingManager.FINGERPRINT_TAG)
        fingerPrintingManager = FingerPrintingManager(this, encryptedPreferences)
        onViewReady(savedInstanceState, intent)
    }

    override fun attachBaseContext(base: Context) {
        // Runs before onCreate, so the preferences must be created here
        encryptedPreferences = EncryptedPreferences(base, FingerPrintingManager.FINGERPRINT_TAG)
        // Falls back to "en" when no language is stored, and the context returned by
        // AppLanguageUtil becomes the activity's base.
        val lang = encryptedPreferences.load("lang", "en")
        super.attachBaseContext(AppLanguageUtil(base).language(lang))
    }

    protected abstract fun onViewReady(savedInstanceState: Bundle?, intent: Intent?)

    protected abstract fun getContentView(): View?

    @Deprecated(
        "Use progressDialog instead",
        ReplaceWith("progressDialog","me.fenteza.commons.base.BaseActivity.progressDialog"),
        DeprecationLevel.WARNING,
    )
    /**
     * Creates and shows the dialog at once on the calling thread, unlike progressDialog(), which
     * posts to the main looper.
     */
    protected fun buildProgress(message: String = "Please wait", cancelable: Boolean = false) {
        progressDialog = DialogProgressBars(this)
            .setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE)
            .setLabel(message).setCancellable(cancelable)
            .setAnimationSpeed(2).setDimAmount(0.5f).show()
    }

    @Deprecated(
        "Use dismissProgressDialog instead",
        ReplaceWith("dismissProgressDialog","me.fenteza.commons.base.BaseActivity.dismissProgressDialog"),
        DeprecationLevel.WARNING,
    )
    protected fun spinnerProgress(title: String, detail: String, cancelable: Boolean) {
        progressDialog = DialogProgressBars(this)
            .setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE)
            .setLabel(title).setDetailsLabel(detail).setCancellable(cancelable)
            .setAnimationSpeed(2).setDimAmount(0.5f).show()
    }

    protected fun fingerprint(): String = fingerPrintingManager.fingerprint()

    protected fun deviceId(): String = fingerPrintingManager.deviceId()

    protected fun progressDialog(
        message: String = "Please wait",
        style: DialogProgressBars.Style = DialogProgressBars.Style.SPIN_INDETERMINATE,
        cancelable: Boolean = false,
        maxProgress: Int = 100,
    ) {

        Handler(Looper.getMainLooper()).post {
            if (progressDialog == null) {
                progressDialog = DialogProgressBars(this)
                    .setMaxProgress(maxProgress)
                    .setStyle(style)
                    .setLabel(message)
                    .setCancellable(cancelable)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show()
            } else {
                // An existing dialog, shown or already dismissed, is torn down and the call
                // repeats, so the new dialog appears one posted task later. Because
                // dismissProgressDialog keeps the reference, the next call after it always takes
                // this path.
                progressDialog?.dismiss()
                progressDialog = null
                progressDialog(message, style, cancelable, maxProgress)
            }
        }
    }

    protected fun updateProgressDialog(progress: Int = 10, message: String? = null) {
        // Does nothing without a dialog. Because progressDialog() creates its dialog in a posted
        // task, an update made straight after it can run before that task and reach no dialog or
        // the old one.
        progressDialog?.setProgress(progress)
        message?.let { progressDialog?.setDetailsLabel(it) }
    }

    protected fun dismissProgressDialog() {
        Handler(Looper.getMainLooper()).post {
            // Only a showing dialog is dismissed, and the reference is kept for progressDialog()
            // to clear.
            if (this.progressDialog?.isShowing == true) this.progressDialog?.dismiss()
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        "use transparentStatusBar() instead",
        ReplaceWith("transparentStatusBar","me.fenteza.commons.base.BaseActivity.edge2Edge"),
        DeprecationLevel.WARNING,
    )
    protected fun edge2Edge() {
        val decorView = window.decorView
        // Zeroes the top inset so content draws under the status bar, while the left, right and
        // bottom insets still apply.
        decorView.setOnApplyWindowInsetsListener { v, insets ->
            val defaultInsets = v.onApplyWindowInsets(insets)
            defaultInsets.replaceSystemWindowInsets(
                defaultInsets.systemWindowInsetLeft,
                0,
                defaultInsets.systemWindowInsetRight,
                defaultInsets.systemWindowInsetBottom,
            )
        }
        // Forces a new inset pass so the listener takes effect now rather than at the next layout
        // change.
        ViewCompat.requestApplyInsets(decorView)
        window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
    }

    protected fun transparentStatusBar() {
        val decorView = window.decorView
        decorView.setOnApplyWindowInsetsListener { v, insets ->
            val defaultInsets = v.onApplyWindowInsets(insets)
            defaultInsets.replaceSystemWindowInsets(
                defaultInsets.systemWindowInsetLeft,
                0,
                defaultInsets.systemWindowInsetRight,
                defaultInsets.systemWindowInsetBottom,
            )
        }
        ViewCompat.requestApplyInsets(decorView)
        window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
    }

    protected fun statusBarHeight(res: Resources): Int {
        // Converts a fixed 24dp to pixels instead of reading the height the system reports; at
        // density 2.75 this gives 66.
        return (24 * res.displayMetrics.density).toInt()
    }

    protected fun setBack() {
        val actionBar = supportActionBar
        // Does nothing when the activity has no support action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    protected fun hideKeyboard() {
        try {
            val imm: InputMethodManager =
                this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // Only a focused view's window can be asked to hide the keyboard, and any failure is
            // logged rather than thrown.
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add fragment to back stack", e)
        }
    }

    protected fun permission(permission: String) {
        // Returns the current state of the permissions needed.
        val cp = ContextCompat.checkSelfPermission(this, permission)
        if (cp != PackageManager.PERMISSION_GRANTED) {
            // Requests only when not granted and on API 23 or later, with request code 0. The
            // answer arrives later in onRequestPermissionsResult, so this returns before the user
            // decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(permission), 0)
            }
        }
    }

    protected fun open(activity: Class<*>?) {
        val intent = Intent(this, activity)
        // NEW_TASK is added to every launch, and openActivity does exactly the same.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    @Deprecated(
        "Use open(ACTIVITY) instead",
        replaceWith = ReplaceWith("open"),
        level = DeprecationLevel.WARNING
    )
    protected fun openActivity(activity: Class<*>?) {
        val intent = Intent(this, activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    protected fun toast(message: String?, length: Int = Toast.LENGTH_LONG) {
        // Posting to the main looper lets worker threads call this and still have the toast shown
        // on the UI thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, message, length).show()
        }
    }

    protected fun snackbar(target: View?, message: String?, length: Int = Snackbar.LENGTH_LONG) {
        Handler(Looper.getMainLooper()).post {
            // target and message must be non-null when the posted task runs, or it throws there
            // rather than at the caller.
            Snackbar.make(target!!, message!!, length).show()
        }
    }

    companion object {
        /**
         * Always "BaseActivity", even when logged from a subclass.
         */
        private val TAG: String = BaseActivity::class.java.simpleName
    }

}
