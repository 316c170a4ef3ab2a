/*
 * An immutable path whose append returns a new path; canonicalString joins segments with slashes,
 * so [a, b] gives "a/b".
 */
package app.model

// A slash-separated resource path.
data class ResourceLocation(@JvmField val segments: List<String>) {
    fun append(segment: String) = ResourceLocation(segments + segment)

    fun canonicalString() = segments.joinToString("/")

    companion object {
        @JvmField
        val EMPTY = ResourceLocation(emptyList())
    }
}
