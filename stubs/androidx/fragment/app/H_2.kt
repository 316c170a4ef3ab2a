// Stand-in for an obfuscated fragment menu provider: a is the manager it dispatches to.
package androidx.fragment.app

class H_2(@JvmField val a: P_2)
