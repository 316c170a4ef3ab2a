package app.core

import app.model.DocumentFieldPath

// Direction 1 is ascending, 2 descending.
data class SortOrder(val direction: Int, val field: DocumentFieldPath)
