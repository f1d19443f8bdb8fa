/*
 * Groups four string lists into one value, and copy() shares the same list instances rather than
 * duplicating them.
 */
package app.model

import java.util.ArrayList

data class LojaJFAModelInfo(val lojajfa_cod: ArrayList<String>,
                                val lojajfa_link: ArrayList<String>,
                                val lojajfa_title: ArrayList<String>,
                                val lojajfa_subtitle: ArrayList<String>)
