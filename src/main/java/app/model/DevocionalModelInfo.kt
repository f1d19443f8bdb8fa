/*
 * Bundles four string lists into one data class, and equality compares all four lists by content.
 */
package app.model

import java.util.ArrayList

data class DevocionalModelInfo(val devocionais_cod: ArrayList<String>,
                               val devocionais_playlistid: ArrayList<String>,
                               val devocionais_title: ArrayList<String>,
                               val devocionais_subtitle: ArrayList<String>)
