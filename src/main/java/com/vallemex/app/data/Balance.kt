/*
 * Holds a serializable balance snapshot whose fields all have defaults, and derives display text
 * from it.
 */
package com.vallemex.app.data

import kotlinx.serialization.Serializable

/**
 * 账户余额。
 */
@Serializable
data class Balance(
    val available: Boolean = false,
    val currency: String = "CNY",       // CNY / USD
    val total: String = "",             // 总余额
    val granted: String = "",           // 赠送余额
    val toppedUp: String = "",          // 充值余额
    val updatedAt: Long = 0L,           // 刷新时间戳；0 = 尚未刷新
) {
    val hasData: Boolean get() = updatedAt > 0L
    /**
     * Matches USD ignoring case; any other currency shows ¥.
     */
    val symbol: String get() = if (currency.equals("USD", true)) "$" else "¥"
    /**
     * A blank total gives "¥--"; a total of "12.5" in USD gives "$12.5".
     */
    val amountText: String get() = if (total.isBlank()) "$symbol--" else "$symbol$total"
}
