/*
 * Wraps up to three encrypted SharedPreferences files behind typed load and save overloads: the
 * main file named by the constructor's type, a version-specific file and a temporary file. The
 * main store is opened once at construction and reused, while every temporary or version-specific
 * call opens its file again through preference(). All writes use apply(), so they are queued and
 * written to disk asynchronously rather than being persisted before the call returns. flush()
 * clears all three files. If type equals one of the other two names, the main store and that store
 * are the same file.
 */
package me.fenteza.commons.databases

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The type argument is the file name of the main store, so two instances built with different
 * strings read and write separate files.
 */
class EncryptedPreferences(val context: Context, type : String  = DEFAULT_SHARED_PREFERENCE) {


    // Prefs file shared is as a single persist in app.
    private val sharedPreferences: SharedPreferences = preference(type)

    companion object {
        // These three names are used as the SharedPreferences file names.
        const val DEFAULT_SHARED_PREFERENCE = "me.fenteza.commons_app.saved"
        const val VERSION_SPECIFIC_PREFERENCE = "me.fenteza.commons.saved"
        const val TEMPORARY_PREFERENCE = "me.fenteza.commons.temp"
    }

    /**
     * Returns the stored string, or default when the key is absent. SharedPreferences getters
     * throw ClassCastException when a key holds a value of another type, so each key should keep
     * one type.
     */
    fun load(key: String, default: String): String? {
        return sharedPreferences.getString(key, default)
    }

    fun load(key: String, default: Int): Int {
        return sharedPreferences.getInt(key, default)
    }

    fun load(key: String, default: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, default)
    }

    fun save(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun save(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun saveTemporary(key: String, value: String) {
        // Each call builds the master key and an encrypted store again, so the setup cost is paid
        // on every temporary read or write.
        val temPreferences = preference(TEMPORARY_PREFERENCE)
        temPreferences.edit().putString(key, value).apply()
    }

    fun saveTemporary(key: String, value: Int) {
        val temPreferences = preference(TEMPORARY_PREFERENCE)
        temPreferences.edit().putInt(key, value).apply()
    }

    fun saveTemporary(key: String, value: Boolean) {
        val temPreferences = preference(TEMPORARY_PREFERENCE)
        temPreferences.edit().putBoolean(key, value).apply()
    }

    fun loadTemporary(key: String, default: String): String? {
        val temPreferences = preference(TEMPORARY_PREFERENCE)
        return temPreferences.getString(key, default)
    }

    fun loadTemporary(key: String, default: Int): Int {
        val temPreferences = preference(TEMPORARY_PREFERENCE)
        return temPreferences.getInt(key, default)
    }

    fun loadTemporary(key: String, default: Boolean): Boolean {
        val temPreferences = preference(TEMPORARY_PREFERENCE)
        return temPreferences.getBoolean(key, default)
    }

    /**
     * Version-specific values live in their own file, apart from the main store, and this class
     * clears them only in flush().
     */
    fun saveVersionSpes(key: String, value: String) {
        val verPref = preference(VERSION_SPECIFIC_PREFERENCE)
        verPref.edit().putString(key, value).apply()
    }

    fun saveVersionSpes(key: String, value: Int) {
        val verPref = preference(VERSION_SPECIFIC_PREFERENCE)
        verPref.edit().putInt(key, value).apply()
    }

    fun saveVersionSpes(key: String, value: Boolean) {
        val verPref = preference(VERSION_SPECIFIC_PREFERENCE)
        verPref.edit().putBoolean(key, value).apply()
    }

    fun loadVersionSpes(key: String, default: String): String? {
        val verPref = preference(VERSION_SPECIFIC_PREFERENCE)
        return verPref.getString(key, default)
    }

    fun loadVersionSpes(key: String, default: Int): Int {
        val verPref = preference(VERSION_SPECIFIC_PREFERENCE)
        return verPref.getInt(key, default)
    }

    fun loadVersionSpes(key: String, default: Boolean): Boolean {
        val verPref = preference(VERSION_SPECIFIC_PREFERENCE)
        return verPref.getBoolean(key, default)
    }

    /**
     * string, number and trueFalse read the main store like load does, but with fixed defaults. A
     * missing key reads as null, 0 or false, so an absent key and a stored 0 or false look the
     * same.
     */
    fun string(key: String, default: String? = null): String? {
        return sharedPreferences.getString(key, default)
    }

    fun setString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun number(key: String, default: Int = 0): Int {
        return sharedPreferences.getInt(key, default)
    }

    fun setNumber(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun trueFalse(key: String, default: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, default)
    }

    /**
     * The default argument means setTrueFalse(key) stores false.
     */
    fun setTrueFalse(key: String, value: Boolean = false) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * The three clears are separate edits applied asynchronously, so they do not happen as one
     * atomic step.
     */
    fun flush() {
        // Clearing preferences - warning
        sharedPreferences.edit().clear().apply()
        val verPref = this.preference(VERSION_SPECIFIC_PREFERENCE)
        verPref.edit().clear().apply()
        val temPreferences = preference(TEMPORARY_PREFERENCE)
        temPreferences.edit().clear().apply()
    }

    /**
     * MasterKey.Builder with AES256_GCM gets or creates the app's master key in the Android
     * Keystore. AES256_SIV encrypts key names deterministically, so the same name always maps to
     * the same stored entry. AES256_GCM encrypts the values.
     */
    private fun preference(type: String): SharedPreferences {
        val mainKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            type,
            mainKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
