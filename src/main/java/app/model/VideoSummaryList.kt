/*
 * Wraps a VideoSummary list; toString shows each element in its LumoInfo form.
 */
package app.model

data class VideoSummaryList(
        val array: ArrayList<VideoSummary>
) {
        override fun toString(): String {
                return "LumoModelInfo(" +
                        "array=$array)"
        }
}
