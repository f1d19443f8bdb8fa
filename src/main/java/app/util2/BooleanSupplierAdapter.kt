/*
 * Wraps a lambda as a Gate Condition; test() reruns it each call.
 */
package app.util2

import app.gate.Gate.Condition

class BooleanSupplierAdapter(
    private val block: () -> Boolean
) : Condition {
    override fun test(): Boolean = block()
}
