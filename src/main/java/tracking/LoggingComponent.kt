package tracking

/** A component that logs through its owner, a MeasurementService. */
class LoggingComponent(@JvmField val owner: Any)
