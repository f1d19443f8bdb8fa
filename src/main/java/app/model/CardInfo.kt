/*
 * Holds an optional image id, title and description for one card.
 */
package app.model

class CardInfo (
        val imageInt:Int?,
        val titleLabel:String?,
        val descLabel:String?
)
