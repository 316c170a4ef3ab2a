// Stand-in for the obfuscated Play services remote call: accept runs it against the client and
// completes the task source.
package com.google.android.gms.common.api.internal

interface t_2 {
    fun accept(p0: Any?, p1: Any?)
}
