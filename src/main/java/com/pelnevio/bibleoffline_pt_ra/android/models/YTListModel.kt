/*
 * Immutable data holders describe a paged list response: YTListModelInfo carries page counts and
 * items, and each item's snippet carries text, five thumbnail sizes and a resourceId holding a
 * videoId. LumoModelInfo separately wraps a flat list of video, img and titulo strings.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

import app.model.BackgroundItem

class YTListModel {

    /**
     * Only raw counts are held, so any page-count division by resultsPerPage must guard against
     * zero.
     */
    data class PageInfo(
            val totalResults: Int,
            val resultsPerPage: Int
    )

    data class ThumbInfo(
            val url: String,
            val width: Int,
            val height: Int
    )

    /**
     * All five sizes are non-null ThumbInfo values, so constructing this requires every one.
     */
    data class ThumbnailsInfo(
            val default: ThumbInfo,
            val medium: ThumbInfo,
            val high: ThumbInfo,
            val standard: ThumbInfo,
            val maxres: ThumbInfo
    )

    data class ResourceIdInfo(
            val kind: String,
            val videoId: String
    )

    data class SnipetInfo(
            val publishedAt: String,
            val channelId: String,
            val title: String,
            val description: String,
            val thumbnails: ThumbnailsInfo,
            val channelTitle: String,
            val playlistId: String,
            val position: Int,
            val resourceId: ResourceIdInfo
    )

    data class ItemInfo(
            val kind: String,
            val etag: String,
            val id: String,
            val snippet: SnipetInfo
    )

    /**
     * errorDetail is typed Any, so readers must cast it before using it.
     */
    data class YTListModelInfo(
            val kind: String,
            val etag: String,
            val pageInfo: PageInfo,
            val items: ArrayList<ItemInfo>,
            val data: BackgroundItem,
            val errorDetail: Any
    )

    data class LumoInfo(
            val video: String,
            val img: String,
            val titulo: String
    )

    data class LumoModelInfo(
            val array: ArrayList<LumoInfo>
    )
}
