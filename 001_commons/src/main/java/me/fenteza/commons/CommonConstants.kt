/*
 * Holds one constant: the file name for shared preferences storage.
 */
package me.fenteza.commons

object CommonConstants {
    /*SharedPreference constant*/
    const val SHARED_PREF_FILE = "commons_pref"
}
