package app.adapter

import java.util.Date

// A point in time as whole seconds since the epoch plus nanoseconds.
data class Moment(val seconds: Long, val nanoseconds: Int) {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), (Math.floorMod(date.time, 1000L) * 1_000_000).toInt())
}
