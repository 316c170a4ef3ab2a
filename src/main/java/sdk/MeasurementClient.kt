package sdk

import hooks.EventListenerBridge

/** A measurement client: its delegate takes the event listeners. */
class MeasurementClient(@JvmField val delegate: Delegate) {
    interface Delegate {
        fun zzC(listener: EventListenerBridge)
    }
}
