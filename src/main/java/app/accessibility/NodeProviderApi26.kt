package app.accessibility

import app.adapter.Adapter

// Accessibility node provider used from API 26; it answers through its owner.
class NodeProviderApi26(@JvmField val owner: Adapter)
