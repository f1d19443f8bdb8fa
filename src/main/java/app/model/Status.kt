/*
 * All four fields have defaults, so Status() needs no arguments.
 */
package app.model

import java.util.Date

data class Status(val completeTime: Date? = null, val startTime: Date? = null,
                  val state: String = "", val updateTime: Date? = null)
