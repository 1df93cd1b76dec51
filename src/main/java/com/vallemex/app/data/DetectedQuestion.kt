/*
 * Serializable question holding its text and figure references; the defaults let JSON with missing
 * keys still decode.
 */
package com.vallemex.app.data

import com.vallemex.app.util.plainPreview
import kotlinx.serialization.Serializable

@Serializable
data class DetectedQuestion(
    val index: Int = 1,
    val text: String = "",
    val figures: List<FigureRef> = emptyList(),
) {
    /** 选题面板里的一行摘要。 */
    val summary: String get() = text.plainPreview(120)
}
