/*
 * Stand-in for the outside fingerprint library (package com.fingerprintjs.android.fingerprint), which no
 * registry here serves. It holds only what FingerPrintingManager calls, written from that caller: the
 * fingerprint is a SHA-256 of the device's build and display properties, the device id its ANDROID_ID.
 */
package com.fingerprintjs.android.fingerprint

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

class Configuration(val version: Int)

class FingerprintResult(val fingerprint: String)

class DeviceIdResult(val deviceId: String)

object FingerprinterFactory {
    fun getInstance(context: Context, configuration: Configuration): Fingerprinter =
        Fingerprinter(context.applicationContext ?: context, configuration)
}

class Fingerprinter internal constructor(
    private val context: Context,
    private val configuration: Configuration
) {

    fun getFingerprint(listener: (FingerprintResult) -> Unit) {
        val display = context.resources.displayMetrics
        val signals = listOf(
            configuration.version, Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE,
            Build.PRODUCT, Build.HARDWARE, Build.BOARD, Build.VERSION.SDK_INT,
            Build.SUPPORTED_ABIS.joinToString(","), display.widthPixels, display.heightPixels,
            display.densityDpi
        )
        val digest = MessageDigest.getInstance("SHA-256").digest(signals.joinToString("|").toByteArray())
        listener(FingerprintResult(digest.joinToString("") { "%02x".format(it) }))
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(listener: (DeviceIdResult) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        listener(DeviceIdResult(androidId.orEmpty()))
    }
}
