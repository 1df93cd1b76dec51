package com.vallemex.app.data

import kotlinx.serialization.Serializable

/** 裁剪配图：图片路径与说明文字。 */
@Serializable
data class CropImage(
    val path: String = "",
    val caption: String = "",
)
