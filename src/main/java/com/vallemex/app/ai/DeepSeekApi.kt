/*
 * Turns raw JSON response text from a model API into app data: model lists, account balances and
 * error messages. All three public parsers decode through the shared lenientJson configuration. On
 * bad input they differ: parseModels returns an empty list, parseBalance throws AiException and
 * extractErrorMessage returns null. Error lookup walks nested objects through the accessor
 * extensions at the end, which turn type mismatches into null instead of throwing.
 */
package com.vallemex.app.ai

import com.vallemex.app.data.Balance
import com.vallemex.app.data.Effort
import com.vallemex.app.data.ModelInfo
import com.vallemex.app.util.lenientJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 解析模型列表响应，转换为 [ModelInfo] 列表；无法解析时返回空列表。
 *
 * 能力判定规则（按优先级）：
 * 1. 若响应通过 `input_modalities` 标注，则支持 image 即图像输入。
 * 2. 若无模态字段，按 id 推断：含 "vision" 或 "flash" 视为支持图像；含 "pro" 或 "reasoner"
 *    视为不支持；其余视为支持。
 * 3. effort 等级从 `effort.supported_levels` 读取；缺失时回退到 [low, high, max]。
 *
 * 结果中支持图像输入的模型排在前面。
 */
fun parseModels(raw: String): List<ModelInfo> {
    // The return inside getOrElse exits parseModels itself, so any decode failure yields an empty
    // list instead of an exception.
    val parsed = runCatching { lenientJson.decodeFromString(ModelsResponse.serializer(), raw) }
        .getOrElse { return emptyList() }
    return parsed.data
        .filter { it.id.isNotBlank() }
        .map { dto ->
            val modalities = dto.inputModalities.map { it.lowercase() }
            // Declared modalities take priority: a model listing only "text" counts as text-only
            // even if its id contains "vision". Inference from the id runs only when the list is
            // empty.
            val supportsImage = modalities.contains("image") ||
                (modalities.isEmpty() && inferImageSupport(dto.id))
            // Unrecognised level strings are dropped and duplicates removed, then the rest are
            // ordered by Effort declaration order, so ["max","bogus","low","low"] keeps only low
            // and max.
            val levels = (dto.effort?.supportedLevels ?: emptyList())
                .mapNotNull { Effort.fromApi(it) }
                .distinct()
                .sortedBy { it.ordinal }
                .map { it.apiValue }
                .ifEmpty { listOf("low", "high", "max") }
            ModelInfo(
                id = dto.id,
                name = dto.name.ifBlank { dto.id },
                contextWindow = dto.contextWindow,
                maxOutputTokens = dto.maxOutputTokens,
                supportsImage = supportsImage,
                efforts = levels,
            )
        }
        .sortedByDescending { it.supportsImage }
}

private fun inferImageSupport(id: String): Boolean {
    val lower = id.lowercase()
    if (lower.contains("vision") || lower.contains("flash")) return true
    // The checks run in order, so an id such as "flash-pro" counts as image-capable because the
    // first test matches.
    if (lower.contains("pro") || lower.contains("reasoner")) return false
    return true
}

/**
 * 解析余额响应为 [Balance]：优先取 CNY 条目，否则取第一条；没有任何条目时余额字段留空。
 * 条目币种为空白时按 CNY 处理。
 */
fun parseBalance(raw: String): Balance {
    val parsed = runCatching { lenientJson.decodeFromString(BalanceResponse.serializer(), raw) }
        .getOrNull() ?: throw AiException("余额返回格式无法解析：${raw.take(200)}")
    // The match ignores case, so "cny" is also preferred.
    val info = parsed.balanceInfos.firstOrNull { it.currency.equals("CNY", true) }
        ?: parsed.balanceInfos.firstOrNull()
        ?: return Balance(
            available = parsed.isAvailable,
            updatedAt = System.currentTimeMillis(),
        )
    return Balance(
        available = parsed.isAvailable,
        currency = info.currency.ifBlank { "CNY" },
        total = info.total,
        granted = info.granted,
        toppedUp = info.toppedUp,
        updatedAt = System.currentTimeMillis(),
    )
}

fun extractErrorMessage(raw: String): String? {
    val parsed = runCatching { lenientJson.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
    return errorMessageOf(parsed)
}

private fun errorMessageOf(obj: JsonObject): String? {
    // A nested body such as {"error":{"message":"bad key"}} yields "bad key" through the recursive
    // call on error.
    return obj.string("message")?.takeIf { it.isNotBlank() }
        ?: obj.objectOf("error")?.let { errorMessageOf(it) }
        ?: obj.objectOf("detail")?.let { errorMessageOf(it) }
        ?: obj.string("error")?.takeIf { it.isNotBlank() }
}

/** 安全地从 JsonObject 提取字符串、对象或数组字段；类型不符时返回 null。 */
fun JsonObject.string(key: String): String? = runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()
/**
 * runCatching turns the exception thrown for a wrong element type into null.
 */
fun JsonObject.objectOf(key: String): JsonObject? = runCatching { this[key]?.jsonObject }.getOrNull()
fun JsonObject.arrayOf(key: String): JsonArray? = runCatching { this[key]?.jsonArray }.getOrNull()
