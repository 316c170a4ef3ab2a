package app.model

// One segment of an index: kind 1 ascending, 2 descending, 3 array-contains.
data class IndexSegment(val kind: Int, val path: DocumentFieldPath)
