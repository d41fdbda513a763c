/*
 * Gives activities a shared skeleton: attachBaseContext wraps the context in the saved language
 * first, then onCreate sets the subclass's contentView, builds the fingerprint helpers and only
 * then calls onViewReady. One progressDialog field is shared by the show, update and dismiss
 * helpers; show and dismiss post to the main looper, while updateProgressDialog acts at once on
 * the calling thread. The remaining methods are small wrappers for insets, the keyboard,
 * permissions, navigation and messages.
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
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.Snackbar
import logcat.LogPriority
import logcat.asLog
import logcat.logcat
import me.fenteza.commons.R
import me.fenteza.commons.databases.CommonPreferences
import me.fenteza.commons.databases.EncryptedPreferences
import me.fenteza.commons.managers.FingerPrintingManager
import me.fenteza.commons.ui.loader.DialogProgressBars
import me.fenteza.commons.settings.AppLanguageUtil

abstract class BaseActivity : AppCompatActivity() {
  private var progressDialog: DialogProgressBars? = null

  protected abstract val contentView: View?

  protected abstract fun onViewReady(savedInstanceState: Bundle?, intent: Intent?)
  /**
   * Assigned in onCreate; calling fingerprint or deviceId before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var fingerPrintingManager: FingerPrintingManager
  private lateinit var encryptedPreferences: EncryptedPreferences

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(contentView)

    //initFP
    encryptedPreferences = EncryptedPreferences(this, FingerPrintingManager.FINGERPRINT_TAG)
    fingerPrintingManager = FingerPrintingManager(this, encryptedPreferences)
    // Called last, so the subclass sees its view set and the fingerprint helpers ready.
    onViewReady(savedInstanceState, intent)
  }

  override fun attachBaseContext(base: Context) {
    // Reads the language code from "common_preferences", with "en" passed as the fallback; this
    // runs before onCreate, so every later resource lookup goes through the localised context.
    val commonPreferences = CommonPreferences(base, "common_preferences")
    val lang: String? = commonPreferences.load("lang", "en")
    super.attachBaseContext(AppLanguageUtil(base).language(lang))
  }

  protected fun fingerprint(): String {
    return fingerPrintingManager.fingerprint()
  }

  protected fun deviceId(): String {
    return fingerPrintingManager.deviceId()
  }

  protected fun progressDialog(
    message: String = "Please wait",
    style: DialogProgressBars.Style = DialogProgressBars.Style.SPIN_INDETERMINATE,
    cancelable: Boolean = false,
    maxProgress: Int = 100
  ) {

    // Posted to the main looper, so it may be called from a background thread; the dialog is only
    // built when the post runs, after this method has returned.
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
        // A tracked dialog is dismissed, the field cleared, and the method calls itself; that call
        // posts again, so the new dialog appears one main-loop turn later.
        progressDialog?.dismiss()
        progressDialog = null
        progressDialog(message, style, cancelable, maxProgress)
      }
    }
  }

  /**
   * Not posted: this touches the dialog on the caller's thread and does nothing when no dialog is
   * tracked yet, including right after progressDialog before its post has run.
   */
  protected fun updateProgressDialog(progress: Int = 10, message: String? = null) {
    progressDialog?.setProgress(progress)
    if (message != null) {
      progressDialog?.setDetailsLabel(message)
    }
  }

  /**
   * Only dismisses; the field still holds the old dialog, so the next progressDialog call goes
   * through the dismiss-and-recreate branch.
   */
  protected fun dismissProgressDialog() {
    Handler(Looper.getMainLooper()).post {
      if (progressDialog?.isShowing == true) {
        progressDialog?.dismiss()
      }
    }
  }

  protected fun transparentStatusBar() {
    val decorView = window.decorView
    // The top system inset is zeroed so content draws under the status bar, while the left, right
    // and bottom insets are kept.
    decorView.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
      val defaultInsets = v.onApplyWindowInsets(insets)
      defaultInsets.replaceSystemWindowInsets(
        defaultInsets.systemWindowInsetLeft, 0,
        defaultInsets.systemWindowInsetRight, defaultInsets.systemWindowInsetBottom
      )
    }
    ViewCompat.requestApplyInsets(decorView)
    window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
  }

  protected fun statusBarHeight(res: Resources): Int {
    // A fixed 24dp converted to pixels, not measured from the real status bar; e.g. density 2.75
    // gives 66.
    return (24 * res.displayMetrics.density).toInt()
  }

  protected fun setBack() {
    val actionBar = supportActionBar
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true)
      actionBar.setDisplayShowHomeEnabled(true)
    }
  }

  protected fun hideKeyboard() {
    try {
      val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
      val currentInputView = currentFocus
      currentInputView?.let { view ->
        inputManager.hideSoftInputFromWindow(
          view.windowToken,
          0
        )
      }
    } catch (e: Exception) {
      logcat(LogPriority.DEBUG) { "Failed to add fragment to back stack: ${e.asLog()}" }
    }
  }

  /**
   * Requests with request code 0 only when the permission is not granted; below API 23 nothing is
   * requested.
   */
  protected fun permission(permission: String) {
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(arrayOf(permission), 0)
      }
    }
  }

  protected fun open(activity: Class<*>?) {
    val intent = Intent(this, activity)
    // FLAG_ACTIVITY_NEW_TASK is added to every launch.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
  }

  protected fun toast(message: String?, length: Int = Toast.LENGTH_LONG) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, length).show() }
  }

  protected fun snackbar(target: View?, message: String?, length: Int = Snackbar.LENGTH_LONG) {
    // A null target or message throws NullPointerException inside the posted runnable, not at the
    // call site.
    Handler(Looper.getMainLooper()).post { Snackbar.make(target!!, message!!, length).show() }
  }

  @Deprecated("Use open(ACTIVITY) instead")
  protected fun openActivity(activity: Class<*>?) {
    val intent = Intent(this, activity)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
  }

  @Deprecated("Use progressDialog instead")
  protected fun buildProgress(message: String = "Please wait", cancelable: Boolean = false) {
    // These assign the field directly on the calling thread, with no posting.
    progressDialog = DialogProgressBars(this)
      .setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE)
      .setLabel(message)
      .setCancellable(cancelable)
      .setAnimationSpeed(2)
      .setDimAmount(0.5f)
      .show()
  }

  @Deprecated("Use dismissProgressDialog instead")
  protected fun spinnerProgress(title: String, detail: String, cancelable: Boolean) {
    // Same as buildProgress but also sets a details label.
    progressDialog = DialogProgressBars(this)
      .setStyle(DialogProgressBars.Style.SPIN_INDETERMINATE)
      .setLabel(title)
      .setDetailsLabel(detail)
      .setCancellable(cancelable)
      .setAnimationSpeed(2)
      .setDimAmount(0.5f)
      .show()
  }

  @Deprecated("use transparentStatusBar() instead")
  protected fun edge2Edge() {
    val decorView = window.decorView
    decorView.setOnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
      val defaultInsets = v.onApplyWindowInsets(insets)
      defaultInsets.replaceSystemWindowInsets(
        defaultInsets.systemWindowInsetLeft, 0,
        defaultInsets.systemWindowInsetRight, defaultInsets.systemWindowInsetBottom
      )
    }
    ViewCompat.requestApplyInsets(decorView)
    window.statusBarColor = ContextCompat.getColor(this, R.color.transparent)
  }
}
