// Stand-in for Cloud Firestore (no registry serves it): each document is a JSON file at
// <dir>/<collection>/<id>.json, <dir> being the system property eros.firestore.dir or
// <filesDir>/firestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID

class FirebaseFirestore private constructor() {
    fun collection(path: String): CollectionReference {
        val dir = System.getProperty("eros.firestore.dir")?.let { File(it) }
            ?: File(FirebaseApp.getInstance().applicationContext.filesDir, "firestore")
        return CollectionReference(File(dir, path))
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val dir: File) {
    fun document(id: String) = DocumentReference(File(dir, "$id.json"))

    fun add(data: Map<String, Any>): Task<DocumentReference> = try {
        // Ids here are 32 hex digits from a UUID, unlike Firestore's 20-character generated ids.
        val doc = document(UUID.randomUUID().toString().replace("-", ""))
        doc.write(data)
        Tasks.forResult(doc)
    } catch (e: IOException) {
        Tasks.forException(e)
    }
}

class DocumentReference internal constructor(private val file: File) {
    fun set(data: Map<String, Any>): Task<Void?> = try {
        write(data)
        Tasks.forResult(null)
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    internal fun write(data: Map<String, Any>) {
        file.parentFile?.mkdirs()
        file.writeText(JSONObject(resolve(data, Instant.now().toString()) as Map<*, *>).toString(2))
    }

    /**
     * serverTimestamp() turns into the local clock's ISO-8601 string, one per write, unlike
     * Firestore, which stores a server-set Timestamp.
     */
    private fun resolve(v: Any?, now: String): Any? = when (v) {
        is FieldValue -> now
        is Map<*, *> -> v.mapValues { resolve(it.value, now) }
        is List<*> -> v.map { resolve(it, now) }
        else -> v
    }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
