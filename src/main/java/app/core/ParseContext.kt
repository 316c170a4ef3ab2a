package app.core

import app.model.DocumentFieldPath
import app.parse.UserDataAccumulator

// Where a value being parsed sits: its field path (null inside arrays) and whether it is an array
// element.
class ParseContext(@JvmField val accumulator: UserDataAccumulator, @JvmField val path: DocumentFieldPath?, @JvmField val arrayElement: Boolean) {
    // Sources 1 to 3 (set, merge set, update) write; 4 and 5 are query arguments.
    fun isWrite() = accumulator.source in 1..3

    fun createError(reason: String): IllegalArgumentException {
        val where = if (path == null || path.isEmpty()) "" else " (found in field $path)"
        return IllegalArgumentException("Invalid data. $reason$where")
    }
}
