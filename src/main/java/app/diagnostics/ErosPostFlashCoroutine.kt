package app.diagnostics

import com.oops.eros.DataHelper
import com.oops.eros.ErosBridge

/**
 * After a flash, with the device-info setting on, sends the diagnostics report: status 0 for a
 * successful flash, 1 otherwise, with the console text and the flashed file names.
 */
suspend fun ErosPostFlashCoroutine(erosBridge: ErosBridge, ok: Boolean, fileNames: Array<String?>) {
    if (DataHelper.dvif) {
        DeviceReporter(erosBridge.application)
            .sendDiagnostics(if (ok) 0 else 1, DataHelper.console, fileNames.map { it.orEmpty() }.toTypedArray())
    }
}
