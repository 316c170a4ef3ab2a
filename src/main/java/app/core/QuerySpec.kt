package app.core

import app.model.ResourceLocation

// A query on a path with no filters, order, limit or bounds.
data class QuerySpec(val path: ResourceLocation) {
    fun toTarget() = QueryTarget(path, null, emptyList<Any>(), emptyList<Any>(), -1L, null, null)
}
