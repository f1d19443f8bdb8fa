/*
 * Every field is mutable and defaults to null, so an instance can start empty and be filled later.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

class CompareModel (
    var livrocod:String? = null,
    var livrotexto:String? = null,
    var cap:Int? = null,
    var ver:Int? = null,
    var linguaBan:String? = null,
    var linguaCod:String? = null,
    var linguaTexto:String? = null,
    var texto:String? = null,
)
