/*
 * Maps a Firebase Realtime Database record: every property has a default, which gives the
 * no-argument constructor the mapper needs, and keys not listed here are ignored.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class UserCP(
        val aluno: Boolean? = null,
        val imgurlmentor: String = "https://media.example/wp-content/uploads/2018/10/logo-top-100x100.png",
        val lastactive: Double? = null,
        val lastclass: String? = null,
        val mentores: String = "",
        val nomementor: String = "",
        val photoUrl: String = ""
)
