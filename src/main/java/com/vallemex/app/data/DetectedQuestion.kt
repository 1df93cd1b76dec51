package com.vallemex.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a field is missing; index then defaults to 1.
 */
@Serializable
data class DetectedQuestion(
    val index: Int = 1,
    val text: String = "",
    val figures: List<FigureRef> = emptyList(),
)
