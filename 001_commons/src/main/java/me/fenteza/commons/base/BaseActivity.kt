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
import android.view.WindowInsets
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

    companion object {
        /** Tag for the Base Activity  */
        private val TAG: String = BaseActivity::class.java.simpleName
    }
    private var loaderProgress: LoaderProgress? = null

    /**
     * Abstract methods, which the child class must override
     */
    protected abstract fun getContentView(): View?
    protected abstract fun onViewReady(savedInstanceState: Bundle?, intent: Intent?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view is set before onViewReady so subclasses can look up their views there.
        setContentView(getContentView())
        onViewReady(savedInstanceState, intent)
    }

    /**
     * Applies the saved app language to the base context
     */
    override fun attachBaseContext(base: Context) {
        // This runs before onCreate, so the language is read through the raw base context. The
        // wrapped context is then handed to super so this activity's resources use that language.
        val language: String? = CommonsPersistDB(base).language()
        val context = AppLanguageUtil(base).language(language)
        super.attachBaseContext(context)
    }

    /**
     * Build global instance for loading dialog
     * @param message The message to be shown in dialog
     * @param cancelable for the dialog
     * @param onOutTouchDismiss for the dialog
     */
    protected fun buildProgress(
        message: String = "Please wait",
        cancelable: Boolean = false,
        onOutTouchDismiss: Boolean = false
    ) {
        // Each call replaces any earlier dialog. By default the dialog cannot be cancelled by back
        // or by touching outside it.
        loaderProgress = LoaderProgress.Builder(this).direction(100).themeColor(Color.WHITE)
            .fadeColor(Color.DKGRAY)
            .text(message)
            .build()
        loaderProgress?.setCancelable(cancelable)
        loaderProgress?.setCanceledOnTouchOutside(onOutTouchDismiss)
    }

    /**
     * Show the dialog always with the text as Please wait..
     */
    protected fun dialogProgress() {
        // Posting to the main looper lets callers use this from any thread. The dialog is built
        // lazily once and then reused, and show is skipped while it is already visible.
        Handler(Looper.getMainLooper()).post {
            if (loaderProgress == null) {
                buildProgress("Please wait..")
                if (!loaderProgress!!.isShowing) loaderProgress!!.show()
            } else if (!loaderProgress!!.isShowing) loaderProgress!!.show()
        }
    }

    /**
     * Dismiss the already built instance; does nothing when the dialog is not built
     */
    protected fun dismissProgress() {
        Handler(Looper.getMainLooper()).post {
            if (loaderProgress?.isShowing == true) loaderProgress?.dismiss()
        }
    }

    /**
     * Make the screen layout edge to edge
     */
    protected fun edge2Edge() {
        val decorView = window.decorView
        // The top system inset is zeroed so content draws under the status bar, while the left,
        // right and bottom insets are kept.
        decorView.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
            val defaultInsets = v.onApplyWindowInsets(insets)
            defaultInsets.replaceSystemWindowInsets(
                defaultInsets.systemWindowInsetLeft,
                0,
                defaultInsets.systemWindowInsetRight,
                defaultInsets.systemWindowInsetBottom
            )
        }
        // This forces a new insets pass so the listener takes effect straight away.
        ViewCompat.requestApplyInsets(decorView)
        window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
    }

    /**
     * When we use edge2edge, we will not have any spacing between the top of the screen. We need the below function to get the value into space helper.
     * @param res Passing resource object from the class
     * @return the statusbar height
     */
    protected fun statusBarHeight(res: Resources): Int {
        // Returns a fixed 24dp converted to pixels, for example a density of 2.75 gives 66 px. It
        // is not read from the system.
        return (24 * res.displayMetrics.density).toInt()
    }

    /**
     * Show the back button in the action bar
     */
    protected fun setBack() {
        // This does nothing when the activity has no action bar.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Hide the soft keyboard
     */
    protected fun hideKeyboard() {
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden only when some view has focus, because its window token is
            // needed.
            if (currentFocus != null) imm.hideSoftInputFromWindow(
                currentFocus!!.windowToken,
                0
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add fragment to back stack", e)
        }
    }

    /**
     * Function to check and request Permission
     *
     * @param permission Permission string
     */
    private fun permission(permission: String) {
        // Runtime requests exist only from API 23. The result arrives with request code 0.
        if (ContextCompat.checkSelfPermission(
                this,
                permission
            ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            requestPermissions(arrayOf(permission), 0)
        }
    }

    /**
     * Open the given activity in a new task
     * @param activity Class name of the activity
     */
    protected fun openActivity(activity: Class<*>?) {
        val opener = Intent(this, activity)
        opener.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(opener)
    }

    /**
     * Show toast in the main thread
     * @param message Message string for toast
     */
    protected fun toast(message: String?) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Show snackbar from the main thread
     */
    protected fun snackbar(target: View?, message: String?) {
        // Both arguments must be non-null. Otherwise the throw happens later, inside the posted
        // runnable.
        Handler(Looper.getMainLooper()).post { Snackbar.make(target!!, message!!, Snackbar.LENGTH_LONG).show() }
    }
}
