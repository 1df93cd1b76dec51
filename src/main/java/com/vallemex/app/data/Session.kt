package com.vallemex.app.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * 一次搜题会话：题目输入、识别结果、解答与状态，整体保存为一个 JSON 文件。
 */
@Serializable
data class Session(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val questionText: String = "",
    val extra: String = "",
    /** 题目图片的绝对路径。 */
    val images: List<String> = emptyList(),
    val status: SessionStatus = SessionStatus.DRAFT,
    val subject: String = "",
    val restatement: String = "",
    val detected: List<DetectedQuestion> = emptyList(),
    val selectedIndexes: List<Int> = emptyList(),
    val answer: String = "",
    val thinking: String = "",
    val crops: List<CropImage> = emptyList(),
    val errorMessage: String = "",
    val provider: String = "",
    val model: String = "",
    /** 思考强度的标签。 */
    val effort: String = "",
    val fromOverlay: Boolean = false,
    /** 实时截屏检测中的会话。 */
    val liveMode: Boolean = false,
    val updatedAt: Long = 0L,
) {
    /** 有文字或至少一张图片。 */
    val hasQuestion: Boolean get() = questionText.isNotBlank() || images.isNotEmpty()
}
