/*
 * A stored batch: id, local write time, base writes and writes, each list read by count and index,
 * where an index out of range throws.
 */
package app.stored

import app.proto.WriteMessage
import com.google.protobuf.Timestamp

class StoredWriteBatch(private val batchId: Int, private val localWriteTime: Timestamp, private val baseWrites: List<WriteMessage>, private val writes: List<WriteMessage>) {
    fun batchId() = batchId
    fun localWriteTime() = localWriteTime
    fun baseWriteCount() = baseWrites.size
    fun baseWrite(i: Int) = baseWrites[i]
    fun writeCount() = writes.size
    fun write(i: Int) = writes[i]
}
