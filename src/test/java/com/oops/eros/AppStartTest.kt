/*
 * Starts the app through the launcher path in startCore and checks the first screen ErosCore
 * shows: the application class, the toolbar title, the device tab selected with its fragment
 * visible, and the device list text.
 */
package com.oops.eros

import android.widget.TextView
import app.diagnostics.UsbDeviceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromTheManifestToErosCoreWithTheDeviceTab() {
        assertTrue(RuntimeEnvironment.getApplication() is ErosApplication)
        val core = startCore().get()
        assertEquals("Eros v1", core.toolbar.title.toString())
        assertTrue(core.currentFragment is UsbDeviceFragment && core.erosFragment.isVisible)
        assertEquals(R.id.menu_eros, core.bottomNavigationView.selectedItemId)
        // No USB device has been added to the shadow UsbManager, so the list shows the no-devices
        // string.
        val devices = core.findViewById<TextView>(R.id.android_devices).text.toString()
        assertEquals(core.getString(R.string.no_android_devices_detected), devices)
    }
}
