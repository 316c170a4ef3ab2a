package content

import contentinfo.PlatformContent

/** Built content: holds the platform content it wraps. */
class ContentPayload(@JvmField val content: PlatformContent)
