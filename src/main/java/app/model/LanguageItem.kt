/*
 * A mutable language entry with code and text fields plus header, checked and banned flags. Every
 * field has a default, so an entry can be built with no arguments and filled in later. As a data
 * class, it compares by all seven properties.
 */
package app.model

data class LanguageItem(
    var linguaCod: String? = null,
    var linguaTexto: String? = null,
    var linguaCodTexto: String? = null,
    var idioma: String? = null,
    var isHeader: Boolean = false,
    var isChecked: Boolean = false,
    var isLinguaBan: Boolean = false) : EqualsContract {

    /**
     * The output is labelled VersaoModel and lists all seven properties in declaration order.
     */
    override fun toString(): String {
        return "VersaoModel(" +
            "linguaCod=$linguaCod, " +
            "linguaTexto=$linguaTexto, " +
            "linguaCodTexto=$linguaCodTexto, " +
            "idioma=$idioma, " +
            "isHeader=$isHeader, " +
            "isChecked=$isChecked, " +
            "isLinguaBan=$isLinguaBan)"
    }

}
