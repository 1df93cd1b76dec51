/*
 * Decodes one currency's balance from snake_case JSON keys; amounts stay strings, empty when
 * missing, and currency defaults to CNY.
 */
package com.vallemex.app.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BalanceInfoDto(
    val currency: String = "CNY",
    @SerialName("total_balance")
    val total: String = "",
    @SerialName("granted_balance")
    val granted: String = "",
    @SerialName("topped_up_balance")
    val toppedUp: String = "",
)
