package base

/** A component handed out by a supply.ComponentSource. */
interface Component
