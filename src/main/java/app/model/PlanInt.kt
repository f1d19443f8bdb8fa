package app.model

import java.util.HashMap

/**
 * Data class: equality compares map contents, and copy() shares the same maps, so mutating a
 * copy's map changes the original. nlinhas is never checked against them.
 */
data class PlanInt(
    val nlinhas:    Int               = 0,
    val linha00:    HashMap<String, Any> = HashMap(),
    val linha01:    HashMap<String, Any> = HashMap(),
    val linha02:    HashMap<String, Any> = HashMap(),
    val linha03:    HashMap<String, Any> = HashMap(),
    val linha04:    HashMap<String, Any> = HashMap(),
    val linha05:    HashMap<String, Any> = HashMap(),
    val linha06:    HashMap<String, Any> = HashMap(),
    val linha07:    HashMap<String, Any> = HashMap(),
    val linha08:    HashMap<String, Any> = HashMap(),
    val linha09:    HashMap<String, Any> = HashMap(),
    val linha10:    HashMap<String, Any> = HashMap(),
    val linha11:    HashMap<String, Any> = HashMap(),
    val linha12:    HashMap<String, Any> = HashMap(),
    val linha13:    HashMap<String, Any> = HashMap(),
    val linha14:    HashMap<String, Any> = HashMap(),
    val linha15:    HashMap<String, Any> = HashMap()
    )
