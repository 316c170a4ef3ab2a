package com.oops.eros

/**
 * A fragment that handles back itself returns true from onBackPressed; false lets ErosCore go on.
 */
interface OnBackPressed {
    fun onBackPressed(): Boolean
}
