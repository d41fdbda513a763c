/*
 * Holds the file name that CommonsPersistDB opens as private SharedPreferences.
 */
package me.fenteza.commons.databases.config

object CommonConstants {

    internal const val SHARED_PREF_FILE = "commons_pref"
}
