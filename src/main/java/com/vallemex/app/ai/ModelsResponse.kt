package com.vallemex.app.ai

import kotlinx.serialization.Serializable

/** GET /models 的响应体。 */
@Serializable
data class ModelsResponse(
    val data: List<ModelDto> = emptyList(),
)
