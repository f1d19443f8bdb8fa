/*
 * Wraps a single list of CompareJsonModelInfoInt entries in the field master.
 */
package app.model

import java.util.ArrayList

data class CompareJsonModelInfo(val master: ArrayList<CompareJsonModelInfoInt>)
