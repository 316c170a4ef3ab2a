/*
 * Why a target is kept; listening is the only purpose declared.
 */
package app.local

enum class Purpose { LISTEN }
