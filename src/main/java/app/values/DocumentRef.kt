package app.values

import app.model.DatabaseRef
import app.model.DocumentId

// A reference to a document; firestore, when set, names the database it belongs to.
class DocumentRef(@JvmField val key: DocumentId, @JvmField val firestore: Owner?) {
    class Owner(@JvmField val databaseId: DatabaseRef)
}
