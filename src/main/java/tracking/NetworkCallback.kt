package tracking

import java.io.IOException

/** Told the outcome of a network request: url, status, error, body and headers. */
interface NetworkCallback {
    fun reportFailure(callback: String?, status: Int, body: IOException?, context: ByteArray?, session: Map<*, *>?)
}
