// Stand-in for the obfuscated FragmentManager internals of a shrunk fragment build: F the queue
// of launched-for-result records, c the fragment store (i finds a fragment by its who), p()
// dispatches a menu item, R() runs pending work.
package androidx.fragment.app

import java.util.ArrayDeque

class P_2 {
    @JvmField val F = ArrayDeque<L_2>()
    @JvmField val c = Store()

    fun p() = false

    fun R() {}

    class Store {
        fun i(who: String): Fragment? = null
    }
}
