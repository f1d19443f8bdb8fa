/*
 * Groups three string lists and one integer list into one value object.
 */
package app.model

import java.util.ArrayList

data class AcademiaModelInfo(val academia_cod: ArrayList<String>, val academia_title: ArrayList<String>,
                             val academia_subtitle: ArrayList<String>, val academia_dias: ArrayList<Int>)
