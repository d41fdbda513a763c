/*
 * Builds one app-wide helper around an Application: it holds an EncryptedPreferences store, init
 * fingerprints with that store and then applies the saved night mode, and miui and autostart each
 * hand out a fresh OEM helper for the same application.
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

  fun init() {
    FingerPrintingManager(application, default).fingerprint()
    initTheme()
  }

  fun miui(): MiuiUtils {
    return MiuiUtils(application)
  }

  fun autostart(): AutoStartManager {
    return AutoStartManager(application)
  }

  private fun initTheme() {
    // Stored theme codes map 0 to follow-system, 1 to light and 2 to dark, with 0 passed as the
    // fallback; any other value, e.g. 3, falls to battery-saver auto mode.
    when (default.load("app_theme", 0)) {
      0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
      1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
      2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
      else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
    }
  }
}
