package connector

import android.os.Bundle

/** Passes analytics events on, with their origin and name. */
interface EventConnectorImpl {
    fun logEvent(origin: String, name: String, params: Bundle)
}
