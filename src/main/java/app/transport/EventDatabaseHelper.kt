package app.transport

import android.content.Context

// The event database of the data transport: its schema version, context and file name.
class EventDatabaseHelper(@JvmField val version: Int, @JvmField val context: Context?, @JvmField val name: String) {
    companion object {
        const val SCHEMA_VERSION = 1
    }
}
