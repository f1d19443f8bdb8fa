/*
 * Declares an interface whose only member requires implementers to override equals.
 */
package app.model

abstract interface EqualsContract {
    override fun equals(other: Any?): Boolean
}
