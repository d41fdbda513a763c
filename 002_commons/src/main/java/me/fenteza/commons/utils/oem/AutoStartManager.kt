package me.fenteza.commons.utils.oem

import android.app.Application

/**
 * The application's helper for OEM auto-start settings, handed out by Commons.autostart().
 */
class AutoStartManager(val application: Application)
