/*
 * Groups plain data holders nested in PlanoModel, which itself has no state or behaviour. Classes
 * whose parameters all carry defaults can be built with no arguments, while the ArrayList-based
 * classes need every list at construction.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

class PlanoModel {

    /**
     * Every parameter has a default, so Kotlin also gives this class a no-argument constructor.
     * cap, livro and ver start at "1", "01O" and "1" rather than empty strings, and the three maps
     * hold PlanoLinguas values keyed by String.
     */
    data class PlanoIntInfo (
        val cod: String = "",
        val texto: HashMap<String, PlanoLinguas> = HashMap(),
        val titulo: HashMap<String, PlanoLinguas> = HashMap(),
        val cap: String = "1",
        val livro: String = "01O",
        val ver: String = "1",
        val header: HashMap<String, PlanoLinguas> = HashMap()
    )


    /**
     * Holds a fixed set of sixteen maps, linha00 through linha15, whose values are typed Any, so
     * readers must cast what they take out. nlinhas is a separate count that nothing here ties to
     * how many maps are filled.
     */
    data class PlanoInt (
        val nlinhas: Int = 0,
        val linha00: HashMap<String, Any> = HashMap(),
        val linha01: HashMap<String, Any> = HashMap(),
        val linha02: HashMap<String, Any> = HashMap(),
        val linha03: HashMap<String, Any> = HashMap(),
        val linha04: HashMap<String, Any> = HashMap(),
        val linha05: HashMap<String, Any> = HashMap(),
        val linha06: HashMap<String, Any> = HashMap(),
        val linha07: HashMap<String, Any> = HashMap(),
        val linha08: HashMap<String, Any> = HashMap(),
        val linha09: HashMap<String, Any> = HashMap(),
        val linha10: HashMap<String, Any> = HashMap(),
        val linha11: HashMap<String, Any> = HashMap(),
        val linha12: HashMap<String, Any> = HashMap(),
        val linha13: HashMap<String, Any> = HashMap(),
        val linha14: HashMap<String, Any> = HashMap(),
        val linha15: HashMap<String, Any> = HashMap()
    )

    data class PlanoDiasInfo (
        val infoplano: HashMap<String, Any> = HashMap()
    )


    /**
     * Holds one string per language field, en, pt and es, each defaulting to empty.
     */
    data class PlanoLinguas (
        val en: String = "",
        val pt: String = "",
        val es: String = ""
    )

    /**
     * No parameter here has a default, so every list must be passed; date_cod holds Int values
     * while the other lists hold String.
     */
    data class PlanoModelInfo (
        val string_cod: ArrayList<String>,
        val string_cat: ArrayList<String>,
        val cat_list: ArrayList<String>,
        val cat_cod: ArrayList<String>,
        val date_cod: ArrayList<Int>,
        val destaque: ArrayList<String>,
        val string_titulo: ArrayList<String>,
        val string_descricao: ArrayList<String>
    )

    /**
     * dias defaults to 1, not 0, when no value is given.
     */
    data class AcademiaModel (
        val dias: Int = 1,
        val cod: String = "",
        val title: String = "",
        val subtitle: String = ""
    )

    data class AcademiaModelInfo (
        val academia_cod: ArrayList<String>,
        val academia_title: ArrayList<String>,
        val academia_subtitle: ArrayList<String>,
        val academia_dias: ArrayList<Int>
    )


    data class DevocionalModelInfo (
        val devocionais_cod: ArrayList<String>,
        val devocionais_playlistid: ArrayList<String>,
        val devocionais_title: ArrayList<String>,
        val devocionais_subtitle: ArrayList<String>
    )

    data class LojaJFAModelInfo (
        val lojajfa_cod: ArrayList<String>,
        val lojajfa_link: ArrayList<String>,
        val lojajfa_title: ArrayList<String>,
        val lojajfa_subtitle: ArrayList<String>
    )

    /**
     * verseday_cap is the only Int list; livro and ver are kept as String lists.
     */
    data class VerseDayModellInfo (
        val verseday_date: ArrayList<String>,
        val verseday_livro: ArrayList<String>,
        val verseday_cap: ArrayList<Int>,
        val verseday_ver: ArrayList<String>
    )
}
