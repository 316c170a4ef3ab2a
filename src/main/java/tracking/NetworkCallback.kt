package tracking

import java.io.IOException

/** Told the outcome of a network request: url, status, error, body and headers. */
interface NetworkCallback {
    fun reportFailure(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: Map<*, *>?)
}
