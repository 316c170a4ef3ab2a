package tracking

/** A measurement service and the log channels it writes to. */
class MeasurementService(@JvmField val logChannels: LogChannels) {
    companion object {
        /** Fails if the channels were never created. */
        @JvmStatic
        fun checkInitialized(channels: Any?) {
            if (channels == null) throw IllegalStateException("Component not created")
        }
    }
}
