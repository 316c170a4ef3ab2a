// Stand-in for an obfuscated Play services internal interface with no members used here.
package com.google.android.gms.common.internal

interface e_2
