/*
 * Serializable figure box (x, y, w, h) with an image number and a caption; every field has a
 * default.
 */
package com.vallemex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FigureRef(
    val image: Int = 0,
    val x: Float = 0f,
    val y: Float = 0f,
    val w: Float = 0f,
    val h: Float = 0f,
    val caption: String = "",
)
