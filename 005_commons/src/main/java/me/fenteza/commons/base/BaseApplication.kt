/*
 * Application base that installs MultiDex on attach, then in onCreate turns on logcat for
 * debuggable builds at DEBUG and above, runs Commons.init on the main thread and starts a
 * background fingerprint init.
 */
package me.fenteza.commons.base

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logcat.AndroidLogcatLogger
import logcat.LogPriority
import me.fenteza.commons.Commons
import me.fenteza.commons.databases.EncryptedPreferences
import me.fenteza.commons.managers.FingerPrintingManager

open class BaseApplication : Application() {
  override fun attachBaseContext(base: Context?) {
    super.attachBaseContext(base)
    MultiDex.install(this)
  }

  override fun onCreate() {
    super.onCreate()
    AndroidLogcatLogger.installOnDebuggableApp(this, minPriority = LogPriority.DEBUG)

    val commons = Commons(this)
    // Commons.init runs synchronously before fingerprinting launches, so the saved theme is
    // applied before onCreate returns.
    commons.init()
    fingerprinting()
  }

  fun fingerprinting() {
    // Fingerprint init runs on the Default dispatcher, off the main thread. It uses the
    // "fenteza.intprint" preferences, unlike Commons.init.
    CoroutineScope(Dispatchers.Default).launch {
      val preferences = EncryptedPreferences(this@BaseApplication, FingerPrintingManager.FINGERPRINT_TAG)
      FingerPrintingManager(this@BaseApplication, preferences).init()
    }
  }
}
