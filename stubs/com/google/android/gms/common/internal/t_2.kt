// Stand-in for an obfuscated Play services request that is written into a parcel.
package com.google.android.gms.common.internal

import android.os.Parcelable

interface t_2 : Parcelable
