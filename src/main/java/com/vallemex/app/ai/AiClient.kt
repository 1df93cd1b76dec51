/*
 * Defines the contract for calling a model. An AiRequest bundles the model, the system prompt, the
 * user-message parts and the generation options. complete suspends until the full reply text is
 * ready and returns it, while it reports streamed text, thinking deltas and Completed through
 * onEvent. onEvent defaults to a no-op, so callers that do not stream can skip it.
 */
package com.vallemex.app.ai

import com.vallemex.app.data.Effort

/** 模型调用的统一入口：发出一次请求，按事件回调增量，返回完整正文。 */
interface AiClient {
    val apiKey: String

    suspend fun complete(request: AiRequest, onEvent: (AiEvent) -> Unit = {}): String
}

/** 一次模型请求；所有内容放进同一条 user 消息。 */
data class AiRequest(
    val model: String,
    val system: String,
    val parts: List<AiPart>,
    val effort: Effort,
    val stream: Boolean,
    val maxOutputTokens: Int,
    /** 是否开启深度思考；关闭时不发送 effort。 */
    val thinking: Boolean = true,
)

/** 用户消息的组成部分：文字或 base64 JPEG 图片。 */
sealed class AiPart {
    data class Text(val text: String) : AiPart()
    data class Image(val base64Jpeg: String) : AiPart()
}

/** 流式回调事件。 */
sealed class AiEvent {
    data class TextDelta(val text: String) : AiEvent()
    data class ThinkingDelta(val text: String) : AiEvent()
    data object Completed : AiEvent()
}
