/*
 * The sort order of an indexed field, or unspecified.
 */
package app.index

enum class FieldOrder { ORDER_UNSPECIFIED, ASCENDING, DESCENDING }
