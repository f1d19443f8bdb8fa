package app.model

import java.util.ArrayList

/**
 * Lists are held by reference; nothing checks that their lengths match.
 */
data class PlanInfo(
    val string_cod: ArrayList<String>,
    val string_cat: ArrayList<String>,
    val cat_list: ArrayList<String>,
    val cat_cod: ArrayList<String>,
    val date_cod: ArrayList<Int>,
    val destaque: ArrayList<String>,
    val string_titulo: ArrayList<String>,
    val string_descricao: ArrayList<String>
)
