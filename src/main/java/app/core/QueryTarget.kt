/*
 * The full form of a query; QuerySpec.toTarget uses limit -1 and nulls for none.
 */
package app.core

import app.model.ResourceLocation

data class QueryTarget(
    val path: ResourceLocation,
    val collectionGroup: String?,
    val filters: List<*>,
    val orderBy: List<*>,
    val limit: Long,
    val startAt: Boundary?,
    val endAt: Boundary?
)
