/*
 * Holds a verse reference as Julian day, book, chapter and verse. The only constructor sets all
 * four, replacing the field defaults.
 */
package app.model

class VerseReference {
    var julian: Int? = 0 //julian day
    var livro: String? = null //book name
    var cap: Int? =0 // chapter
    var ver: String? = null //verse

    constructor(julian: Int?, livro: String?, cap: Int?, ver: String?) {
        this.julian = julian
        this.livro = livro
        this.cap = cap
        this.ver = ver
    }
}
