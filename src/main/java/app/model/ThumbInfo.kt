/*
 * Immutable image record holding a URL with integer width and height.
 */
package app.model

data class ThumbInfo(val url: String, val width: Int, val height: Int)
