/*
 * nomeCor, intCor and catCor must be passed, maybe as null; both flags default to false.
 */
package app.model

class ColorButton(
    var nomeCor     : String?,
    var intCor      : Int?,
    var catCor      : String?,
    var tipoButton  : Boolean = false,
    var selButton   : Boolean = false
    )
