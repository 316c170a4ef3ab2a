/*
 * Ties a query target to the id, purpose, versions and resume token it is kept with.
 */
package app.local

import app.adapter.Moment
import app.core.QueryTarget

data class TargetRecord(
    val target: QueryTarget,
    val targetId: Int,
    val sequenceNumber: Long,
    val purpose: Purpose,
    val version: Moment,
    val limboFreeVersion: Moment,
    val resumeToken: Any?,
    val expectedCount: Int?
)
