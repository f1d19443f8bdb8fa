/*
 * Mutable holder of eight nullable properties defaulting to null, so instances can start empty and
 * be filled later.
 */
package app.model

class BookInfo(
    var livrocod    : String?   = null,
    var livrotexto  : String?   = null,
    var cap         : Int?      = null,
    var ver         : Int?      = null, 
    var linguaBan   : String?   = null,
    var linguaCod   : String?   = null,
    var linguaTexto : String?   = null,
    var texto       : String?   = null)
