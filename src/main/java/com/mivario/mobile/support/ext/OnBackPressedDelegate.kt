/*
 * Returning true consumes the back press, so default handling is skipped.
 */
package com.mivario.mobile.support.ext

interface OnBackPressedDelegate {
    fun shouldOverrideOnBackPressed(): Boolean
}
