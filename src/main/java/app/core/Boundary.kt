package app.core

// A query bound: the values it sits at and whether documents there are included.
data class Boundary(val values: List<*>, val inclusive: Boolean)
