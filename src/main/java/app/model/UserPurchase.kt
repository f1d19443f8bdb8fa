/*
 * Holds three optional flags that default to null when not given.
 */
package app.model

data class UserPurchase(
    val nivlive: Boolean? = null,
    val msgpt: Boolean? = null,
    val noads: Boolean? = null)
