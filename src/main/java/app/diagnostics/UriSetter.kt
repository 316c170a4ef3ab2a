package app.diagnostics

import android.net.Uri

/**
 * Keeps the chosen Uri (or null when the field is cleared) in the fragment: 0 BL, 1 AP, 2 CP,
 * 3 CSC, 4 UMS.
 */
class UriSetter(val fragment: UsbDeviceFragment, val slot: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        val uri = value as Uri?
        when (slot) {
            0 -> fragment.bootloaderUri = uri
            1 -> fragment.appUri = uri
            2 -> fragment.cpUri = uri
            3 -> fragment.cscUri = uri
            else -> fragment.umsUri = uri
        }
        return Unit
    }
}
