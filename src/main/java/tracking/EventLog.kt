package tracking

import android.util.Log

/** Writes events to the Android log at one priority (Log.ERROR, Log.INFO ...) under a tag. */
class EventLog(@JvmField val priority: Int, @JvmField val tag: String) {
    fun log(event: String) {
        Log.println(priority, tag, event)
    }

    fun logValue(value: Any?, event: String) = log("$event: $value")

    fun logPair(event: String, first: Any?, second: Any?) = log("$event: $first, $second")

    fun logTriple(event: String, first: Any?, second: Any?, third: Any?) =
        log("$event: $first, $second, $third")
}
