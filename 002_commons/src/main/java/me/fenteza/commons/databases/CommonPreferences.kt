/*
 * Reads strings from one private SharedPreferences file; load returns the stored value for a key,
 * or the default when the key is absent.
 */
package me.fenteza.commons.databases

import android.content.Context
import android.content.SharedPreferences

/**
 * Plain, unencrypted preferences kept in the file name.
 */
class CommonPreferences(context: Context, name: String) {

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun load(key: String, default: String): String? {
        return sharedPreferences.getString(key, default)
    }
}
