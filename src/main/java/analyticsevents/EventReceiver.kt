package analyticsevents

import android.os.Bundle

/** Receives analytics events as bundles. */
interface EventReceiver {
    fun logEvent(e: Bundle)
}
