package me.fenteza.commons.utils.oem.xiaomi

import android.app.Application

/**
 * The application's helper for MIUI devices, handed out by Commons.miui().
 */
class MiuiUtils(val application: Application)
