/*
 * Runs Launcher.report and checks every line: the application class, a lowercase 64-digit hex
 * fingerprint, the device id equal to ANDROID_ID, the button text and toast, the loaded URL with
 * its utm parameters, and the toolbar title WEB.
 */
package me.fenteza.commons.example

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExampleTest {

    @Test
    fun theHostAppStartsAndOpensThePage() {
        val lines = Launcher.report()
        val id = Settings.Secure.getString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID)
        assertEquals("application: me.fenteza.commons.base.BaseApplication", lines[0])
        // The fingerprint depends on the device, so only its form is checked. Passing lines[1] as
        // the message shows the actual line on failure.
        assertTrue(lines[1], lines[1].matches(Regex("fingerprint: [0-9a-f]{64}")))
        assertEquals(listOf(
            "device id: $id",
            "activity: ExampleActivity shows \"Open https://example.com/\" and toasted \"This device is $id\"",
            "web viewer loaded: https://example.com/?utm_source=Example%20Developer&utm_medium=In-App-WebView",
            "toolbar title: WEB"
        ), lines.drop(2))
    }
}
