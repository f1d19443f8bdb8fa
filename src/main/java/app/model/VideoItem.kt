package app.model

/**
 * All text fields may be null; only playImage and viewAtivo can change after construction.
 */
class VideoItem (
        val listLabel:String?,
        val commentLabel:String?,
        val tituloLabel:String?,
        val videoID:String?,
        val capaImageURL:String?,
        var playImage : Boolean = true,
        var viewAtivo:Boolean = true
)
