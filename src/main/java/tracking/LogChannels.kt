package tracking

/** The logs a MeasurementService writes to, one per level and detail. */
class LogChannels(
    @JvmField val firstLevel: EventLog,
    @JvmField val secondLevelBasic: EventLog,
    @JvmField val secondLevelPlain: EventLog,
    @JvmField val secondLevelDetailed: EventLog,
    @JvmField val fourthLevel: EventLog,
    @JvmField val fifthLevelBasic: EventLog,
    @JvmField val fifthLevelPlain: EventLog,
    @JvmField val fifthLevelDetailed: EventLog,
    @JvmField val defaultLevel: EventLog
)
