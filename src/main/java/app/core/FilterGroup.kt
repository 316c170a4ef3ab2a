package app.core

// Filters joined by AND (conjunction) or OR.
class FilterGroup(@JvmField val filters: List<Any>, private val conjunction: Boolean) {
    fun isConjunction() = conjunction
}
