/*
 * Groups four ArrayLists, verseday_cap holding Ints and the others Strings; data-class equality
 * compares all four lists element by element.
 */
package app.model

import java.util.ArrayList

data class VerseDayModel(
    val verseday_date : ArrayList<String>,
    val verseday_livro : ArrayList<String>,
    val verseday_cap : ArrayList<Int>,
    val verseday_ver : ArrayList<String>
) {
    override fun toString(): String {
        return "VerseDayModellInfo(verseday_date=$verseday_date, verseday_livro=$verseday_livro, verseday_cap=$verseday_cap, verseday_ver=$verseday_ver)"
    }
}
