/*
 * On construction, reads the stored theme code from persisted settings and sets the app-wide night
 * mode; miui() and autostart() build a new helper on each call.
 */
package me.fenteza.commons

import android.annotation.SuppressLint
import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import me.fenteza.commons.databases.config.CommonsPersistDB
import me.fenteza.commons.utils.oem.AutoStartManager
import me.fenteza.commons.utils.oem.xiaomi.MiuiUtils

@SuppressLint("StaticFieldLeak")
class Commons(val application: Application) {
    /**
     * Must stay above the init block, which reads it, since initializers run in source order.
     */
    val persistDb = CommonsPersistDB(application)

    fun init() { }

    fun miui() = MiuiUtils(application)

    fun autostart() = AutoStartManager(application)

    /**
     * Set default theme for app
     */
    init {
        // Theme code 0 follows the system, 1 forces light, 2 forces dark, and any other value
        // follows battery saver.
        when(persistDb.theme()){
            0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        }
    }
}
