/*
 * A document that starts with no version, empty fields and type 0; setFound and newMissing fill in
 * version and type, setFound returning the same object.
 */
package app.model

import app.adapter.Moment

// A document as decoded. Types: 2 found, 3 missing, 4 unknown. State 2: has committed mutations.
class MutableDoc(@JvmField val key: DocumentId) {
    @JvmField var version: Moment? = null
    @JvmField var data = FieldData()
    /**
     * Stays 0 until setFound or newMissing sets it.
     */
    @JvmField var documentType = 0
    @JvmField var documentState = 0

    fun setFound(version: Moment, data: FieldData): MutableDoc {
        this.version = version
        this.data = data
        documentType = 2
        return this
    }

    companion object {
        @JvmStatic
        fun newMissing(key: DocumentId, version: Moment) = MutableDoc(key).also {
            it.version = version
            it.documentType = 3
        }
    }
}
