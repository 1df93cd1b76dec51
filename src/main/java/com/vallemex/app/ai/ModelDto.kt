/*
 * Decodes a model description from snake_case JSON; every field has a default, so absent keys give
 * empty strings, zeros, empty lists or a null effort.
 */
package com.vallemex.app.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelDto(
    val id: String = "",
    val name: String = "",
    @SerialName("context_window") val contextWindow: Long = 0,
    @SerialName("max_output_tokens") val maxOutputTokens: Long = 0,
    @SerialName("input_modalities") val inputModalities: List<String> = emptyList(),
    val effort: EffortDto? = null,
)
