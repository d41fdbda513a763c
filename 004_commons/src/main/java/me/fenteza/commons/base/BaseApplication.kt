/*
 * Application base that, on start, installs MultiDex, enables Logcat logging for debuggable
 * builds, initializes Commons on the main thread and then sets up fingerprinting in a background
 * coroutine.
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
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        AndroidLogcatLogger.installOnDebuggableApp(this, LogPriority.DEBUG)
        Commons(this).init()
        fingerprinting()
    }

    fun fingerprinting() {
        // The Default dispatcher keeps the preferences and fingerprint setup off the main thread,
        // and onCreate returns without waiting for it.
        CoroutineScope(Dispatchers.Default).launch {
            val fingerPersist = EncryptedPreferences(this@BaseApplication, FingerPrintingManager.FINGERPRINT_TAG)
            FingerPrintingManager(this@BaseApplication, fingerPersist).init()
        }
    }
}
