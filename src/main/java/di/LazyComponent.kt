package di

import base.Component

/** Holds a component until it is asked for. */
class LazyComponent(@JvmField val component: Component)
