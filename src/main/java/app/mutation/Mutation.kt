package app.mutation

import app.model.DocumentId
import app.model.FieldData

// A decoded write: the document, its new fields (null when it sets none) and field transforms.
data class Mutation(val key: DocumentId, val data: FieldData?, val transforms: List<FieldOperation>)
