package app.mutation

import app.model.DocumentFieldPath

// A transform applied to one field.
data class FieldOperation(val field: DocumentFieldPath, val operation: Any)
