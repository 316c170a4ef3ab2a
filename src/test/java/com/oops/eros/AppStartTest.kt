package com.oops.eros

import android.os.PowerManager
import android.view.View
import android.widget.TextView
import app.diagnostics.UsbDeviceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromTheManifestToErosCoreWithTheDeviceTab() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ErosApplication)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ErosCore::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        val core = Robolectric.buildActivity(ErosCore::class.java, next).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Eros v1", core.toolbar.title.toString())
        assertTrue(core.currentFragment is UsbDeviceFragment)
        assertTrue(core.erosFragment.isVisible)
        assertEquals(R.id.menu_eros, core.bottomNavigationView.selectedItemId)
        val devices = core.findViewById<TextView>(R.id.android_devices)
        assertEquals(View.VISIBLE, devices.visibility)
    }
}
