package app.diagnostics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

/**
 * The device tab's USB receiver: an attached device or a granted permission refreshes the list;
 * a detach refreshes it and shows the "no devices" text when none is left.
 */
class UsbDeviceReceiver(val fragment: UsbDeviceFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_DETACHED -> fragment.refreshDevices(true)
            "com.oops.eros.USB_DEVICE_PERMISSION" ->
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) fragment.refreshDevices(false)
            else -> fragment.refreshDevices(false)
        }
    }
}
