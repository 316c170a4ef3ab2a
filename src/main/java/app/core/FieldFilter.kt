package app.core

import app.model.DocumentFieldPath
import app.proto.ValueMessage

// A filter on one field: the field, the operator and the value compared with.
data class FieldFilter(val field: DocumentFieldPath, val op: String, val value: ValueMessage?)
