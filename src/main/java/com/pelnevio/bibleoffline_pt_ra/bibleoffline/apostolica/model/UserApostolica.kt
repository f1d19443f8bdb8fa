package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model

/**
 * The subscription purchase stored under apostolica/<uid> in the Realtime Database: the Play purchase fields,
 * the platform ("android"), whether it is active and the device's messaging token.
 */
data class UserApostolica(
    val orderId: String? = null,
    val packageName: String? = null,
    val productId: String? = null,
    val purchaseTime: Long = 0,
    val purchaseState: Int = 0,
    val purchaseToken: String? = null,
    val autoRenewing: Boolean = false,
    val goldType: String? = null,
    val active: Boolean = false,
    val tokenid: String? = null
)
