/*
 * Serializable description of a model whose getters turn raw fields into display text: a name
 * falling back to the id, compact token counts, and joined effort labels.
 */
package com.vallemex.app.data

import kotlinx.serialization.Serializable

/**
 * 模型信息：id + 可选的展示名称 + 上下文窗口 + 最大输出 token。
 */
@Serializable
data class ModelInfo(
    val id: String = "",
    val name: String = "",
    val contextWindow: Long = 0L,
    val maxOutputTokens: Long = 0L,
    val supportsImage: Boolean = true,
    /** 该模型可接受的推理强度档位（API 取值），默认三档 low/high/max。 */
    val efforts: List<String> = listOf("low", "high", "max")
) {
    /**
     * A blank or whitespace-only name falls back to the id.
     */
    val label: String get() = name.trim().ifBlank { id }
    /** 上下文窗口的易读文字（如 128K、1M），0 表示未知。 */
    val contextText: String get() = contextWindow.let {
        when {
            it <= 0L -> ""
            // Integer division truncates rather than rounds, so 1,500,000 shows as "1M" and
            // 128,000 as "128K".
            it >= 1_000_000L -> "${it / 1_000_000}M"
            it >= 1_000L -> "${it / 1_000}K"
            else -> it.toString()
        }
    }
    /** 最大输出 token 的易读文字（如 64K、128K），0 表示未知。 */
    val maxOutputText: String get() = maxOutputTokens.let {
        when {
            it <= 0L -> ""
            it >= 1_000_000L -> "${it / 1_000_000}M"
            it >= 1_000L -> "${it / 1_000}K"
            else -> it.toString()
        }
    }
    /** 可用推理强度档位的易读文字：已知档位用 Effort 的标签，其余原样，以 / 分隔。 */
    val effortLabel: String get() = efforts.joinToString("/") {
        // Values Effort.fromApi does not recognise are kept as their raw strings.
        Effort.fromApi(it)?.label ?: it
    }
}
