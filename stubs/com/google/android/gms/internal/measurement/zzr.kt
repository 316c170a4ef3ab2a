// Plain stand-in for an obfuscated Google Play services measurement internal (zzr), which no
// public artifact holds: the log callback, with only the member the project calls.
package com.google.android.gms.internal.measurement

interface zzr {
    fun zza(type: Int, event: String, params: List<*>, includeBasic: Boolean, includeDetailed: Boolean)
}
