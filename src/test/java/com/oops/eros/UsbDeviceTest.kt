/*
 * Exercises the device tab's USB handling and the flashing run through app broadcasts and the
 * shadow UsbManager. Fake UsbDevice objects are built by setting their fields directly. Tests then
 * send attach, detach and permission broadcasts and read the device list text. pick writes a real
 * temporary file and answers the fragment's ACTION_OPEN_DOCUMENT request with that file's URI. The
 * flashing test points eros.firestore.dir at a temporary folder and waits with idleUntil for the
 * run to end before it reads the console and the saved JSON report.
 */
package com.oops.eros

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.widget.TextView
import app.diagnostics.UsbDeviceFragment
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UsbDeviceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = shadowOf(app.getSystemService(UsbManager::class.java))

    /**
     * The name ends in the decimal product id, so product 0x685d gives /dev/bus/usb/001/26717.
     */
    private fun device(vendor: Int, product: Int, name: String): UsbDevice {
        val device = Shadow.newInstanceOf(UsbDevice::class.java)
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/$product")
        ReflectionHelpers.setField(device, "mVendorId", vendor)
        ReflectionHelpers.setField(device, "mProductId", product)
        ReflectionHelpers.setField(device, "mProductName", name)
        return device
    }

    private fun broadcast(action: String, granted: Boolean = false) {
        // granted defaults to false and is put on every broadcast, attach and detach included.
        app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        idle()
    }

    /**
     * FLAG_NO_CREATE returns the existing PendingIntent for this action, or null, so this checks
     * for a pending permission request without creating one.
     */
    private fun permissionRequest(): PendingIntent? = PendingIntent.getBroadcast(
        app, 0, Intent("com.oops.eros.USB_DEVICE_PERMISSION"), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
    )

    private fun connect(core: ErosCore) {
        // Vendor 0x04e8 is attached with permission already granted.
        usb.addOrUpdateUsbDevice(device(0x04e8, 0x685d, "Phone"), true)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    }

    private fun pick(core: ErosCore, field: TextInputEditText, fileName: String): File {
        // Each file gets its own nanoTime-named folder, so picks of the same name don't overwrite
        // each other.
        val file = File(File(System.getProperty("java.io.tmpdir"), "eros-" + System.nanoTime()).apply { mkdirs() }, fileName)
        file.writeText("firmware $fileName")
        field.performClick()
        val request = shadowOf(core).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The picker result carries the file URI of the written file, and the fragment keeps it as
        // that field's URI.
        shadowOf(core).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        return file
    }

    @Test
    fun aDownloadModeDeviceIsAskedForThenShownUntilDetached() {
        val controller = startCore()
        val core = controller.get()
        val text = core.findViewById<TextView>(R.id.android_devices)
        val noDevices = app.getString(R.string.no_android_devices_detected)

        // A device with another vendor id is not listed, even with permission granted.
        usb.addOrUpdateUsbDevice(device(0x1234, 0x685d, "Other"), true)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        assertEquals(noDevices, text.text.toString())

        val phone = device(0x04e8, 0x685d, "Phone")
        // Without permission the phone is not listed, and a permission request PendingIntent is
        // created instead.
        usb.addOrUpdateUsbDevice(phone, false)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        assertNotNull(permissionRequest())
        assertEquals(noDevices, text.text.toString())

        // A denied answer leaves the list empty. After the test cancels the request, a pause and
        // resume creates no new one.
        broadcast("com.oops.eros.USB_DEVICE_PERMISSION", granted = false)
        permissionRequest()!!.cancel()
        controller.pause().resume()
        assertNull(permissionRequest())

        usb.addOrUpdateUsbDevice(phone, true)
        broadcast("com.oops.eros.USB_DEVICE_PERMISSION", granted = true)
        // Once granted, the row shows the product name and device path, here "Phone:
        // /dev/bus/usb/001/26717".
        assertEquals("Phone: /dev/bus/usb/001/${0x685d}", text.text.toString())

        usb.removeUsbDevice(phone)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
        assertEquals(noDevices, text.text.toString())
    }

    @Test
    fun pickedFilesShowShortenedNamesAndALongTapClearsAField() {
        val core = startCore().get()
        val fragment = core.erosFragment
        val bl = core.findViewById<TextInputEditText>(R.id.bootloaderPath)
        val ap = core.findViewById<TextInputEditText>(R.id.appPath)
        // Displayed names are shortened: BL_A.B.C.tar.md5 shows as BL_A.tar.md5, while AP_X.tar
        // stays as it is. The fragment still holds the full file URI.
        val blFile = pick(core, bl, "BL_A.B.C.tar.md5")
        pick(core, ap, "AP_X.tar")
        assertEquals("BL_A.tar.md5", bl.text.toString())
        assertEquals("AP_X.tar", ap.text.toString())
        assertEquals(Uri.fromFile(blFile), fragment.bootloaderUri)

        // A long tap clears only its own field's text and URI. The AP URI remains.
        bl.performLongClick()
        assertEquals("", bl.text.toString())
        assertNull(fragment.bootloaderUri)
        assertNotNull(fragment.appUri)
    }

    @Test
    fun startFlashesTheChosenFilesWithTheSettingsAndReportsDiagnostics() {
        // A fresh report folder means logs_true holds only this run's file, so single() finds it.
        val store = File(System.getProperty("java.io.tmpdir"), "firestore-" + System.nanoTime())
        System.setProperty("eros.firestore.dir", store.path)
        DataHelper.console = ""
        val core = startCore().get()
        // These settings show up in the logged options line: slotB and dvif on with autoReboot off
        // give slotB=1, dvif=1 and autoReboot=0.
        DataHelper.slotB = true
        DataHelper.autoReboot = false
        DataHelper.dvif = true
        connect(core)
        pick(core, core.findViewById(R.id.bootloaderPath), "BL.tar")
        pick(core, core.findViewById(R.id.cscPath), "CSC.tar")
        val start = core.findViewById<TextView>(R.id.startProcess)

        // A second click during the run adds nothing to the console, so no second run starts.
        start.performClick()
        assertTrue(DataHelper.isErosRunning)
        val console = DataHelper.console
        start.performClick()
        assertEquals(console, DataHelper.console)
        // The run ends off the main thread. idleUntil keeps idling the looper, for up to 10
        // seconds, until isErosRunning is false.
        idleUntil { !DataHelper.isErosRunning }

        assertTrue(DataHelper.console, DataHelper.console.contains("slotB=1 nandErase=0 dvif=1 tFlash=0 autoReboot=0"))
        // Each picked file's size is logged. "firmware BL.tar" is 15 bytes and "firmware CSC.tar"
        // is 16.
        assertTrue(DataHelper.console.contains("BL.tar: 15 bytes"))
        assertTrue(DataHelper.console.contains("CSC.tar: 16 bytes"))
        assertEquals("100%", core.findViewById<TextView>(R.id.statusText).text.toString())
        // A successful run writes one JSON report under logs_true, with the input file names in
        // the order shown.
        val report = JSONObject(File(store, "logs_true").listFiles()!!.single().readText())
        assertEquals("success", report.getString("status"))
        assertEquals("[\"BL.tar\",\"CSC.tar\"]", report.getJSONArray("inputFiles").toString())

        // The second run has every file URI cleared, so its new console text starts at the options
        // line and has no Reading lines.
        DataHelper.dvif = false
        val before = DataHelper.console.length
        core.erosFragment.appUri = null
        core.erosFragment.bootloaderUri = null
        core.erosFragment.cscUri = null
        start.performClick()
        idleUntil { !DataHelper.isErosRunning }
        val noFiles = DataHelper.console.substring(before)
        assertTrue(noFiles.startsWith("Options:"))
        assertFalse(noFiles.contains("Reading"))
        System.clearProperty("eros.firestore.dir")
    }

    @Test
    fun startWithoutADeviceShowsTheConnectionHelp() {
        // With no device connected, Start shows the connection help dialog and no run begins.
        val core = startCore().get()
        core.findViewById<TextView>(R.id.startProcess).performClick()
        assertEquals(app.getString(R.string.connection_help), latestDialog()!!.message())
        assertFalse(DataHelper.isErosRunning)
    }
}
