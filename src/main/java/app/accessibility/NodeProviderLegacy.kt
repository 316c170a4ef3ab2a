package app.accessibility

import app.adapter.Adapter

// Accessibility node provider used below API 26; it answers through its owner.
class NodeProviderLegacy(@JvmField val owner: Adapter)
