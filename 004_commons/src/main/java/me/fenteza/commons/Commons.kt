/*
 * Builds the app's shared helpers around one EncryptedPreferences store: init() passes that store
 * to FingerPrintingManager and then applies the saved night mode, while miui() and autostart()
 * build device helper objects on demand.
 */
package me.fenteza.commons

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import me.fenteza.commons.databases.EncryptedPreferences
import me.fenteza.commons.managers.FingerPrintingManager
import me.fenteza.commons.utils.oem.AutoStartManager
import me.fenteza.commons.utils.oem.xiaomi.MiuiUtils

class Commons(val application: Application) {

    val default = EncryptedPreferences(application)

    /**
     * Fingerprinting runs first, then the theme; the night mode is applied only through this call.
     */
    fun init() {
        FingerPrintingManager(application, default).fingerprint()
        initTheme()
    }

    /**
     * Each call returns a new instance rather than a cached one.
     */
    fun miui(): MiuiUtils = MiuiUtils(application)

    fun autostart() = AutoStartManager(application)

    private fun initTheme() {
        // app_theme selects the mode: 0 (also used when nothing is stored) follows the system, 1
        // forces light, 2 forces dark, and any other value, e.g. 3, follows battery saver.
        when (default.load("app_theme", 0)) {
            0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        }
    }
}
