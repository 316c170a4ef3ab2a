/*
 * Runs one flash job off the main thread. It opens descriptors for the chosen image URIs and
 * checks that the counts line up. It then flashes with the settings flags, closes the descriptors
 * and runs the post-flash step on IO. The finally block runs ErosFinishCoroutine(2) on Main on
 * every path, including the early return and thrown exceptions.
 */
package app.diagnostics

import android.net.Uri
import com.oops.eros.DataHelper
import com.oops.eros.R
import com.oops.eros.ErosBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ErosExecuteCoroutine(
    erosBridge: ErosBridge,
    list: ArrayList<Uri>,
    autoReboot: Boolean,
    dvif: Boolean,
    slot: Boolean,
    nandErase: Boolean,
    enableTFlash: Boolean,
    region: Int,
    enableEjSwitch: Boolean
) {
    try {
        val context = erosBridge.application
        val (firstPair, fileDescriptors) = ErosBridge.openFileDescriptors(
            erosBridge,
            context,
            list.toTypedArray<Uri?>()
        )
        val (values, strings) = firstPair

        // Every image needs a value, a name and an open descriptor
        if (values.size != strings.size || strings.size != fileDescriptors.size) {
            // No flash will run, so the opened descriptors are released here before returning.
            fileDescriptors.forEach { it.close() }
            withContext(Dispatchers.Main) {
                erosBridge.showToast(context.getString(R.string.file_open_failed))
                // The running flag is reset on the main thread, alongside the toast.
                DataHelper.isErosRunning = false
            }
            return
        }

        val ok = ErosBridge.flashWithOptions(
            erosBridge,
            autoReboot = autoReboot,
            dvif = dvif,
            slotB = slot,
            nandErase = nandErase,
            tFlash = enableTFlash,
            cmd = region,
            fds = values,
            uris = strings,
            md5Sums = enableEjSwitch
        )

        // A failed flash only adds a toast; descriptors are still closed and the post-flash step
        // still runs with ok false.
        if (!ok) {
            withContext(Dispatchers.Main) {
                erosBridge.showToast(context.getString(R.string.flash_failed))
            }
        }

        // Descriptors stay open for the whole flash call and are closed only after it returns.
        fileDescriptors.forEach { fileDescriptor ->
            fileDescriptor.close()
        }

        withContext(Dispatchers.IO) {
            ErosPostFlashCoroutine(erosBridge, ok, strings)
        }
    } finally {
        withContext(Dispatchers.Main) {
            ErosFinishCoroutine(2)
        }
    }
}
