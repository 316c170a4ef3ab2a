// Stand-in for an obfuscated fragment internal that holds a fragment manager (n).
package androidx.fragment.app

class z_2(@JvmField val n: P_2)
