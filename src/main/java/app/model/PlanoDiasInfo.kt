/*
 * Wraps a string-keyed map of nullable values, empty by default.
 */
package app.model

import java.util.HashMap

data class PlanoDiasInfo(val infoplano: HashMap<String, Any?> = HashMap())
