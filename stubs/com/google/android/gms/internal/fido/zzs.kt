// Stand-in for the obfuscated FIDO service: zzc sends a request with the callback for its answer.
package com.google.android.gms.internal.fido

interface zzs {
    fun zzc(callback: Any?, request: Any?)
}
