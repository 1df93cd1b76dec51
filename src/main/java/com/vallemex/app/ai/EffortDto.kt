/*
 * Decodes a model's effort levels and default from JSON; absent keys leave an empty list and
 * string.
 */
package com.vallemex.app.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EffortDto(
    @SerialName("supported_levels") val supportedLevels: List<String> = emptyList(),
    @SerialName("default_level") val defaultLevel: String = "",
)
