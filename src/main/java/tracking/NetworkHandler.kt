package tracking

import java.io.IOException

/** Handles the outcome of a network request. */
interface NetworkHandler {
    fun onResponse(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: Map<*, *>?)
}
