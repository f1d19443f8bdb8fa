/*
 * An immutable video item holding kind, etag, id and a nested snippet. Its toString labels it
 * ItemInfo and embeds the snippet's own toString.
 */
package app.model

data class VideoItemInfo(
        val kind: String,
        val etag: String,
        val id: String,
        val snippet: SnipetInfo
) {
        override fun toString(): String {
                return "ItemInfo(" +
                        "kind=$kind, " +
                        "etag=$etag, " +
                        "id=$id, " +
                        "snippet=$snippet" +
                        ")"
        }
}
