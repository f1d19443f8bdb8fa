/*
 * Holds a list of video strings; toString prints them labelled LivroModelInfo.
 */
package app.model

data class BookVideoList(
        val video: ArrayList<String>
) {
        override fun toString(): String {
                return "LivroModelInfo(" +
                        "video=$video" +
                        ")"
        }
}
