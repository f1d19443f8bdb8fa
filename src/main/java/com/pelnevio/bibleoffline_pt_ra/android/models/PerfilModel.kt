package com.pelnevio.bibleoffline_pt_ra.android.models

/**
 * progressDown is -1 unless the caller passes a value.
 */
class PerfilModel(
        var imageInt: Int?,
        var titleLabel: String?,
        var descLabel: String?,
        var colorIcon: Int?,
        var progressDown: Int = -1
)
