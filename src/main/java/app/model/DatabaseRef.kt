/*
 * Names one database by its project id and database id.
 */
package app.model

data class DatabaseRef(@JvmField val projectId: String, @JvmField val databaseId: String)
