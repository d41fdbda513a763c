/*
 * Obtains a device fingerprint and device ID from the FingerprintJS library, keeps each in a field
 * and saves it to encrypted preferences. init starts both requests; each getter calls init while
 * its value is still empty and returns whatever is stored at that moment.
 */
package me.fenteza.commons.managers

import android.content.Context
import com.fingerprintjs.android.fingerprint.Configuration
import com.fingerprintjs.android.fingerprint.Fingerprinter
import com.fingerprintjs.android.fingerprint.FingerprinterFactory
import logcat.logcat
import me.fenteza.commons.databases.EncryptedPreferences

class FingerPrintingManager(context: Context, val preference: EncryptedPreferences) {
    private val fp: Fingerprinter = FingerprinterFactory.getInstance(
        context,
        Configuration(
            version = 3
        )
    )
    /**
     * Stays empty until the getFingerprint callback runs, and an empty value makes fingerprint()
     * call init again.
     */
    private var fingerPrint: String = ""
    private var deviceId: String = ""

    companion object {
        const val FINGERPRINT_TAG = "fenteza.intprint"
    }

    fun init() {
        logcat { "INIT : FINGERPRINTER" }
        // The two callbacks write separate fields and preference keys, so their results can arrive
        // in either order.
        fp.getFingerprint { result ->
            fingerPrint = result.fingerprint
            preference.save("fingerprint", fingerPrint)
            logcat { "Fingerprint: ${result.fingerprint}" }
        }
        fp.getDeviceId { result ->
            deviceId = result.deviceId
            preference.save("deviceId", deviceId)
            logcat { "Device ID Generated: ${result.deviceId}" }
        }
    }

    // Values are filled in asynchronously, so the first call may still return an empty string
    fun fingerprint(): String {
        // init requests both values, so this call also asks again for the device ID.
        if (fingerPrint.isEmpty()) {
            init()
        }
        return fingerPrint
    }

    fun deviceId(): String {
        if (deviceId.isEmpty()) {
            init()
        }
        return deviceId;
    }
}
