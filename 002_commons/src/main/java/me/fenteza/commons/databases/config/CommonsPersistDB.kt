/*
 * Stores the app theme and the selected language in an unencrypted, app-private SharedPreferences
 * file named by CommonConstants.SHARED_PREF_FILE. When unset, the theme reads as 0 and the
 * language as "en". The setters write asynchronously with apply().
 */
package me.fenteza.commons.databases.config

import android.content.Context
import android.content.SharedPreferences

class CommonsPersistDB(val context: Context) {
    private val sharedPreferences: SharedPreferences

    init {
        sharedPreferences = context.getSharedPreferences(CommonConstants.SHARED_PREF_FILE, Context.MODE_PRIVATE)
    }

    fun theme(): Int {
        return sharedPreferences.getInt("app_theme", 0)
    }

    fun setTheme(set: Int) {
        sharedPreferences.edit().putInt("app_theme", set).apply()
    }

    fun language(): String {
        return sharedPreferences.getString("lang_selected", "en")!!
    }

    fun setLanguage(set: String) {
        sharedPreferences.edit().putString("lang_selected", set).apply()
    }
}
