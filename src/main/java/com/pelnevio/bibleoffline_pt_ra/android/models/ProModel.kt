/*
 * Read-only text and link fields with two flags; playImage is fixed at construction, while
 * viewAtivo can change afterwards.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

class ProModel(
        val listLabel: String?,
        val commentLabel: String?,
        val tituloLabel: String?,
        val videoID: String?,
        val capaImageURL: String?,
        val playImage: Boolean = true,
        var viewAtivo: Boolean = true
)
