/*
 * Immutable record of one list item's metadata, including its thumbnails and position.
 */
package app.model

import com.pelnevio.bibleoffline_pt_ra.android.models.YTListModel.ThumbnailsInfo

/**
 * Nests ResourceIdInfo for the video reference; generated equality compares all nine properties.
 */
data class SnipetInfo(val publishedAt: String, val channelId: String, val title: String, val description: String, val thumbnails: ThumbnailsInfo, val channelTitle: String, val playlistId: String, val position: Int, val resourceId: ResourceIdInfo) {
}
