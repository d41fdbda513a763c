/*
 * Part of the device stand-in: Robolectric calls this before it creates the application, so the device
 * has what Robolectric leaves out from the start: the AndroidKeyStore and an ANDROID_ID. The provider's
 * classes belong to each Robolectric sandbox, so the one registered is replaced every time. The id is
 * random, made once for each sandbox, as a device makes its own once.
 */
package stubs.device

import android.provider.Settings
import java.security.SecureRandom
import java.security.Security
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class DevicePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId)
    }

    private companion object {
        val androidId = "%016x".format(SecureRandom().nextLong())
    }
}
