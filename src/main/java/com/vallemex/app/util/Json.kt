/*
 * Holds the shared Json configuration and two helpers for model text: one pulls the first balanced
 * JSON object out of a reply, the other turns Markdown into a short single-line preview.
 */
package com.vallemex.app.util

import kotlinx.serialization.json.Json

/** 读写模型回复、设置与会话共用的 JSON：忽略未知字段、宽松解析、缺省值照常写出。 */
val lenientJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    encodeDefaults = true
}

/**
 * 从模型回复中取出 JSON 对象：去掉 ```json 围栏与前后说明文字，
 * 返回第一个 `{` 到与之配对的 `}` 之间的文本；没有完整对象时返回 null。
 */
fun extractJsonObject(raw: String): String? {
    val start = raw.indexOf('{')
    if (start < 0) return null
    var depth = 0
    var inString = false
    var escaped = false
    for (i in start until raw.length) {
        val c = raw[i]
        if (inString) {
            when {
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> inString = false
            }
            continue
        }
        // Braces are counted only outside strings. For 'x {"a":"}"} y', the quoted brace is
        // skipped, and the result is {"a":"}"}.
        when (c) {
            '"' -> inString = true
            '{' -> depth++
            '}' -> if (--depth == 0) return raw.substring(start, i + 1)
        }
    }
    return null
}

/** 单行纯文本预览：去掉 Markdown / LaTeX 记号（两个运算数之间的乘号 `*` 保留），空白折叠为一个空格，超过 max 时截断加省略号。 */
fun String.plainPreview(max: Int): String {
    val plain = this
        .replace(Regex("```[a-zA-Z]*"), " ")
        .replace(Regex("[#`>$\\\\]|\\*{2,}|(?<![0-9A-Za-z)] ?)\\*|\\*(?! ?[0-9A-Za-z(])"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
    // trimEnd keeps a space out of the spot before the ellipsis. For example, "ab cd" with max 3
    // gives "ab…".
    return if (plain.length > max) plain.take(max).trimEnd() + "…" else plain
}
