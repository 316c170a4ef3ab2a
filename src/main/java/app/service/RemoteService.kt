package app.service

import android.os.Parcel

// A remote Play services interface: zaa() starts a request parcel, zad sends it with a code.
interface RemoteService {
    fun zaa(): Parcel
    fun zad(code: Int, data: Parcel)
}
