/*
 * Plain holder for one checkbox entry; every field may be null, and only dia_plano can be
 * reassigned after construction.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

import android.content.res.TypedArray

class CheckPlanoModel(
    val checkBoxTitle: String?,
    val dayTitle: String?,
    val checkBoxId: String?,
    val cod_plano: String?,
    val plano_data: TypedArray?,
    var dia_plano: Int?
)
