/*
 * Decodes the balance reply; a missing is_available reads as false and a missing balance_infos as
 * an empty list.
 */
package com.vallemex.app.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BalanceResponse(
    @SerialName("is_available")
    val isAvailable: Boolean = false,
    @SerialName("balance_infos")
    val balanceInfos: List<BalanceInfoDto> = emptyList(),
)
