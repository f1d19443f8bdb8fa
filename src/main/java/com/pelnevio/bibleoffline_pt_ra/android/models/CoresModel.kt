/*
 * Mutable holder; nomeCor, intCor and catCor may be null, and both button flags start false.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

class CoresModel(
    var nomeCor: String?,
    var intCor: Int? ,
    var catCor: String?,
    var tipoButton: Boolean = false,
    var selButton: Boolean = false)
