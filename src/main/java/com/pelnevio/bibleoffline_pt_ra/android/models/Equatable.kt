/*
 * Interface that redeclares equals with the same signature Any already provides.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

interface Equatable {
    override fun equals(other: Any?): Boolean
}
