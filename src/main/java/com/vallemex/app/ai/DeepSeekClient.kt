/*
 * Sends a single user turn to a DeepSeek messages endpoint in Anthropic-compatible form and
 * returns the answer text. complete builds the JSON body with buildBody and then takes one of two
 * paths. With stream on, it reads event payloads, forwards thinking and text deltas to onEvent,
 * and keeps only the text. With stream off, it parses one JSON reply and emits it as a single
 * TextDelta. Both paths emit Completed only when no exception escapes. The companion's maxTokens
 * computes an output budget for callers to put on the request.
 */
package com.vallemex.app.ai

import com.vallemex.app.data.Effort
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * DeepSeek Messages API 客户端（Anthropic 兼容格式）。
 *
 * 关键语义：
 * – thinking.enabled：`{"type":"enabled"}` + `output_config.effort` 决定推理强度。
 *   关闭：`{"type":"disabled"}`。
 * – `max_tokens` 按思考强度取预算，封顶于模型 maxOutput。
 * – stream=true 流式解析 SSE；stream=false 解析完整 JSON。
 */
class DeepSeekClient(
    override val apiKey: String,
    private val url: String = DeepSeek.messagesUrl
) : AiClient {

    /**
     * The same Accept header lists both event-stream and JSON, so one header set serves both
     * paths.
     */
    override suspend fun complete(request: AiRequest, onEvent: (AiEvent) -> Unit): String {
        val body = buildBody(request).toString()
        val headers = authHeaders(apiKey, "text/event-stream, application/json")
        val out = StringBuilder()
        if (request.stream) {
            postForSse(url, headers, body) { json ->
                val obj = safeJsonObject(json) ?: return@postForSse
                when (obj.string("type")) {
                    "content_block_delta" -> {
                        val delta = obj.objectOf("delta") ?: return@postForSse
                        when (delta.string("type")) {
                            "thinking_delta" -> delta.string("thinking")?.takeIf { it.isNotEmpty() }?.let {
                                onEvent(AiEvent.ThinkingDelta(it))
                            }
                            "text_delta" -> delta.string("text")?.takeIf { it.isNotEmpty() }?.let {
                                out.append(it)
                                onEvent(AiEvent.TextDelta(it))
                            }
                        }
                    }
                    "error" -> {
                        // An error event ends the stream by throwing. The message is taken from
                        // error.message first, then from a top-level message, then from a fixed
                        // fallback.
                        val msg = obj.objectOf("error")?.string("message")
                            ?: obj.string("message") ?: "DeepSeek 返回错误"
                        throw AiException(msg)
                    }
                    // message_start / content_block_start / content_block_stop /
                    // message_delta / message_stop：无需处理
                }
            }
            onEvent(AiEvent.Completed)
            return out.toString()
        } else {
            val raw = postForText(url, headers, body)
            // If the body does not parse, the exception carries at most its first 300 characters.
            val obj = safeJsonObject(raw) ?: throw AiException("无法解析响应：${raw.take(300)}")
            obj.objectOf("error")?.string("message")?.let { throw AiException(it) }
            // content: [{type:"text", text:"..."}]；无法解析的块跳过
            val content = obj.arrayOf("content")
            // Only blocks whose type is "text" are kept and joined with no separator. Other block
            // types and elements that are not objects are dropped, and a missing content array
            // yields an empty string.
            val text = content?.mapNotNull { element ->
                runCatching {
                    val block = element.jsonObject
                    if (block.string("type") == "text") block.string("text") else null
                }.getOrNull()
            }.orEmpty().joinToString("")
            if (text.isBlank()) {
                val stopReason = obj.string("stop_reason")
                // Blank text with stop_reason "max_tokens" gets its own message, which suggests a
                // lower effort. Any other reason, or none, is reported as-is or as "unknown".
                if (stopReason == "max_tokens") {
                    throw AiException("回答被 max_tokens 截断，没有返回正文。请降低思考强度或重试。")
                }
                throw AiException("模型没有返回正文内容（stop_reason=${stopReason ?: "unknown"}）")
            }
            onEvent(AiEvent.TextDelta(text))
            onEvent(AiEvent.Completed)
            return text
        }
    }

    /**
     * Every part goes, in order, into the content array of one user message. No earlier turns are
     * sent.
     */
    private fun buildBody(r: AiRequest): JsonObject = buildJsonObject {
        put("model", r.model)
        put("max_tokens", r.maxOutputTokens)
        if (r.system.isNotBlank()) put("system", r.system)

        putJsonArray("messages") {
            addJsonObject {
                put("role", "user")
                putJsonArray("content") {
                    r.parts.forEach {
                        when (it) {
                            is AiPart.Text -> addJsonObject {
                                put("type", "text")
                                put("text", it.text)
                            }
                            is AiPart.Image -> addJsonObject {
                                put("type", "image")
                                putJsonObject("source") {
                                    put("type", "base64")
                                    // Every image is labelled image/jpeg, whatever bytes
                                    // base64Jpeg holds.
                                    put("media_type", "image/jpeg")
                                    put("data", it.base64Jpeg)
                                }
                            }
                        }
                    }
                }
            }
        }

        // thinking 用对象 {"type":"enabled"|"disabled"}
        putJsonObject("thinking") {
            put("type", if (r.thinking) "enabled" else "disabled")
        }
        // output_config is sent only when thinking is on, so effort has no effect when thinking is
        // off.
        if (r.thinking) {
            // effort 字段在 output_config 内，非 JSON 根级
            putJsonObject("output_config") {
                put("effort", r.effort.apiValue)
            }
        }
        put("stream", r.stream)
    }

    companion object {
        /**
         * 思考强度 → max_tokens 预留预算。
         * 封顶于模型能力 [modelMaxOutput]（未知传 0 → 不封顶）。
         */
        fun maxTokens(effort: Effort, modelMaxOutput: Long): Int {
            val budget = when (effort) {
                Effort.LOW -> 16_384        // 低：思考较浅，省 token
                Effort.HIGH -> 65_536       // 中高：稳健
                Effort.MAX -> 131_072       // 高（深度思考）：需充足预留
            }
            // The model value is clamped to Int range first. Example: maxTokens(MAX, 32768) gives
            // min(131072, 32768) = 32768, and maxTokens(LOW, 0) has no cap, so it gives 16384.
            val cap = if (modelMaxOutput > 0) modelMaxOutput.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            else null
            return if (cap != null && cap > 0) minOf(budget, cap) else budget
        }
    }
}
