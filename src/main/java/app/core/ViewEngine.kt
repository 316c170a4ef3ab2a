/*
 * Holds limbo entries and queries keyed by target id, and views by query.
 */
package app.core

class ViewEngine(
    @JvmField val limboResolutions: Map<Int, LimboEntry>,
    @JvmField val queriesByTarget: Map<Int, List<QuerySpec>>,
    @JvmField val viewsByQuery: Map<QuerySpec, Any>
)
