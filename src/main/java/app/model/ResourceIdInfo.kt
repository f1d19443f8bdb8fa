/*
 * Immutable value pairing a kind string with a video id.
 */
package app.model

data class ResourceIdInfo(val kind: String, val videoId: String)
