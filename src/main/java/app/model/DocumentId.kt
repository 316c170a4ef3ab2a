package app.model

import app.collection.ImmutableKeySet

// The key of a document: its path below the database.
data class DocumentId(@JvmField val path: ResourceLocation) {
    companion object {
        @JvmField
        val EMPTY_SET = ImmutableKeySet()
    }
}
