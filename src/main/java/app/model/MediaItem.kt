/*
 * A mutable holder for one media entry's text, URL and id fields, with isAds defaulting to false.
 * Being a plain class, it compares by identity.
 */
package app.model

class MediaItem(
    var title: String? = null,
    var media_url: String? = null,
    var thumbnail: String? = null,
    var description: String? = null,
    var datetitle: String? = null,
    var id: String? = null,
    var livrocod: String? = null,
    var cap: String? = null,
    var ver: String? = null,
    var isAds: Boolean = false)
