/*
 * A batch's id, local write time, base mutations and mutations.
 */
package app.mutation

import app.adapter.Moment

data class WriteBatchRecord(val batchId: Int, val localWriteTime: Moment, val baseMutations: List<Any?>, val mutations: List<Any?>)
