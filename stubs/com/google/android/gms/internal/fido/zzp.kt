// Stand-in for the obfuscated FIDO client: getService returns its bound service.
package com.google.android.gms.internal.fido

interface zzp {
    fun getService(): Any?
}
