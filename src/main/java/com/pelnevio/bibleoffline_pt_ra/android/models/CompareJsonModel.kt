/*
 * Nests a wrapper whose master list holds entries of nullable text and versao.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

import java.util.ArrayList

class CompareJsonModel {

    data class CompareJsonModelInfo(
        val master:ArrayList<CompareJsonModelInfoInt>
    )
    data class CompareJsonModelInfoInt(
        val text:String?,
        val versao:String?
    )

}
