/*
 * Supplies a constant false as a no-argument Boolean function, with invoke delegating to
 * isDisabled.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

object AlwaysFalseSupplier : (() -> Boolean) {

    fun isDisabled(): Boolean {
        return false
    }

    override operator fun invoke(): Boolean {
        return isDisabled()
    }
}
