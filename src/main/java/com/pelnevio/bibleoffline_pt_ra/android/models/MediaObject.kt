/*
 * Holds one media item's optional text fields plus an isAds flag that defaults to false, so
 * ordinary items need not set it.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

class MediaObject(
        var title: String? = null,
        var media_url: String? = null,
        var thumbnail: String? = null,
        var description: String? = null,
        var datetitle: String? = null,
        var id: String? = null,
        var livrocod: String? = null,
        var cap: String? = null,
        var ver: String? = null,
        var isAds: Boolean = false
)
