package common

/** The snapshot kept with a file store's root. */
open class SettingsFragment : Snapshot()
