/*
 * Holds the shared key string constant IS_SCANNING.
 */
package com.oops.eros

object Constants {
    const val IS_SCANNING = "is_scanning"
}
