package app.diagnostics

import com.oops.eros.DataHelper

/**
 * Ends the running state of a flash on the main thread, so Start works again.
 */
suspend fun ErosFinishCoroutine(stage: Int) {
    DataHelper.isErosRunning = false
}
