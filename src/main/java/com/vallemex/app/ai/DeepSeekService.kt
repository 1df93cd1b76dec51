/*
 * Reads the DeepSeek model list and account balance. Each call rejects a blank key before any
 * request, then fetches raw text with getForText and parses it. verifyKey reuses fetchModels, so a
 * key counts as valid only if a non-empty model list comes back.
 */
package com.vallemex.app.ai

import com.vallemex.app.data.Balance
import com.vallemex.app.data.ModelInfo

/**
 * DeepSeek 端点辅助：模型列表 / 余额 / Key 校验。
 * 解析交给 [parseModels]/[parseBalance]。
 */
object DeepSeekService {
    suspend fun fetchModels(apiKey: String): List<ModelInfo> {
        if (apiKey.isBlank()) throw AiException("请先填写 DeepSeek API Key")
        val raw = getForText(DeepSeek.MODELS_URL, apiKey)
        val list = parseModels(raw)
        if (list.isEmpty()) throw AiException("没有获取到可用模型：${raw.take(200)}")
        return list
    }

    suspend fun fetchBalance(apiKey: String): Balance {
        if (apiKey.isBlank()) throw AiException("请先填写 DeepSeek API Key")
        return parseBalance(getForText(DeepSeek.BALANCE_URL, apiKey))
    }

    /** 校验 Key：能拉到模型列表即有效。 */
    suspend fun verifyKey(apiKey: String): List<ModelInfo> = fetchModels(apiKey)
}
