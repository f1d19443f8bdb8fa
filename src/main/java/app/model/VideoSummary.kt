/*
 * An immutable triple of video, image and title, printed labelled LumoInfo.
 */
package app.model

data class VideoSummary(val video: String, val img: String, val titulo: String) {

    override fun toString(): String {
        return "LumoInfo(video=$video, img=$img, titulo=$titulo)"
    }
}
