// Stand-in for the obfuscated FragmentManager.LaunchedFragmentInfo: a is the fragment's who, b the
// request code.
package androidx.fragment.app

class L_2(@JvmField val a: String, @JvmField val b: Int)
