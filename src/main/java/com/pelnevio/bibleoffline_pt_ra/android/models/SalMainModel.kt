/*
 * Groups an optional Int image reference with title and description strings, all read-only.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

class SalMainModel(
        val imageInt: Int?,
        val titleLabel: String?,
        val descLabel: String?
)
