/*
 * Derives each DeepSeek URL from a host read from a system property on every access, so setting it
 * later redirects all endpoints; also supplies a fixed model list.
 */
package com.vallemex.app.ai

import com.vallemex.app.data.ModelInfo

/** DeepSeek 端点集中管理，避免散落多处。 */
object DeepSeek {
    /** JVM 属性 deepseek.host 设置时指向该主机（测试与本机替身），否则为官方地址；每次读取时求值。 */
    val HOST: String get() = System.getProperty("deepseek.host") ?: "https://api.deepseek.com"
    /** Anthropic 兼容协议基础路径。 */
    val ANTHROPIC_BASE: String get() = "$HOST/anthropic"
    val MODELS_URL: String get() = "$HOST/models"
    /** Anthropic 兼容的发消息路径。 */
    const val MESSAGES_PATH = "/v1/messages"
    val messagesUrl: String get() = "$ANTHROPIC_BASE$MESSAGES_PATH"
    val BALANCE_URL: String get() = "$HOST/user/balance"

    /** 拉取模型列表失败时的兜底列表。 */
    fun fallbackModels(): List<ModelInfo> = listOf(
        ModelInfo("deepseek-flash", "DeepSeek Flash", 1_000_000L, 384_000L),
        ModelInfo("deepseek-v4-pro", "DeepSeek V4 Pro", 1_000_000L, 384_000L),
    )
}
