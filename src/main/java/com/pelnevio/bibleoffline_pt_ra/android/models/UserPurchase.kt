/*
 * Firebase record of three nullable flags; a key missing from the record leaves its flag null
 * rather than false.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class UserPurchase(
        val nivlive: Boolean? = null,
        val msgpt: Boolean? = null,
        val noads: Boolean? = null
)
