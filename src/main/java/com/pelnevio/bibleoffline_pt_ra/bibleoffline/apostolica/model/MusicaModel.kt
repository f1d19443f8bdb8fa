/*
 * Holds two simple records: a song with its lyrics and title, and a titled collection of songs.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model

import java.util.ArrayList

class MusicaModel {
    data class MusicaInfo(
        val letra: String,
        val titulo: String
    )

    data class MusicaModelInfo(
        val musicas: ArrayList<MusicaInfo>,
        val titulo: String
    )
}
