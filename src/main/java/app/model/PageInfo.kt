/*
 * Pairs a total result count with a results-per-page size; as a data class, it compares by both
 * values.
 */
package app.model

data class PageInfo(
        val totalResults: Int,
        val resultsPerPage: Int
) {
        override fun toString(): String {
                return "PageInfo(" +
                        "totalResults=$totalResults, " +
                        "resultsPerPage=$resultsPerPage" +
                        ")"
        }
}
