/*
 * Sends JSON POST and GET requests through HttpHolder.client on the IO dispatcher and turns any
 * non-2xx response into an AiException whose message is built from the response body. Each request
 * function registers a job completion handler that cancels the OkHttp call, so cancelling the
 * calling coroutine aborts the blocking execute. The handler is disposed in finally. postForSse
 * reads the body line by line and passes each data payload to a callback until "[DONE]" or the end
 * of the stream.
 */
package com.vallemex.app.ai

import com.vallemex.app.util.lenientJson
import java.io.IOException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 所有兼容协议共用的 HTTP 基础设施：协程取消、流式逐行读取、错误归一化。 */
internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

/** 默认携带的 Authorization + anthropic-version。 */
internal fun authHeaders(apiKey: String, accept: String = "application/json"): Headers =
    Headers.Builder()
        .add("Content-Type", "application/json")
        .add("Accept", accept)
        .add("Authorization", "Bearer ${apiKey.trim()}")
        .add("anthropic-version", "2023-06-01")
        .build()

/**
 * Uses the message from extractErrorMessage when it is non-blank; otherwise it falls back to at
 * most the first 400 characters of the raw body, so a 500 with an unparseable body becomes "HTTP
 * 500 · " followed by that text.
 */
internal fun errorMessage(code: Int, body: String): String {
    val msg = extractErrorMessage(body)
    return if (!msg.isNullOrBlank()) "HTTP $code · $msg" else "HTTP $code · ${body.take(400)}"
}

/**
 * AiException messages pass through unchanged, IOExceptions get a network-error prefix, and any
 * other throwable falls back to its simple class name when its message is null or blank.
 */
internal fun summarizeFailure(t: Throwable): String = when (t) {
    is AiException -> t.message ?: "请求失败"
    is IOException -> "网络错误：${t.message ?: "无法连接"}"
    else -> t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
}

/**
 * Yields null both for malformed text and for valid JSON that is not an object, because jsonObject
 * throws inside runCatching.
 */
internal fun safeJsonObject(text: String): JsonObject? =
    runCatching { lenientJson.parseToJsonElement(text).jsonObject }.getOrNull()

/** 非流式 POST，返回响应体文本；支持协程取消联动（取消会真正断开连接）。 */
internal suspend fun postForText(url: String, headers: Headers, body: String): String =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .headers(headers)
            .post(body.toRequestBody(JSON_MEDIA))
            .build()
        val call = HttpHolder.client.newCall(request)
        // The cancel is wrapped in runCatching so the completion handler itself cannot throw.
        val reg = coroutineContext.job.invokeOnCompletion { runCatching { call.cancel() } }
        try {
            call.execute().use { response ->
                val text = response.body?.string().orEmpty()
                // The body is read before the success check so the error message can quote it.
                if (!response.isSuccessful) throw AiException(errorMessage(response.code, text), response.code)
                text
            }
        } finally {
            reg.dispose()
        }
    }

/** 流式 POST 按 SSE 逐事件回调 data 载荷（含无前缀的整段 JSON 行）。 */
internal suspend fun postForSse(
    url: String,
    headers: Headers,
    body: String,
    onData: (String) -> Unit,
) = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(url)
        .headers(headers)
        .post(body.toRequestBody(JSON_MEDIA))
        .build()
    val call = HttpHolder.client.newCall(request)
    val reg = coroutineContext.job.invokeOnCompletion { runCatching { call.cancel() } }
    try {
        call.execute().use { response ->
            if (!response.isSuccessful) {
                val text = response.body?.string().orEmpty()
                throw AiException(errorMessage(response.code, text), response.code)
            }
            val source = response.body?.source() ?: throw AiException("响应为空")
            // Set by the first data: line even if its payload is empty; after that, bare JSON
            // lines are no longer forwarded.
            var emitted = false
            while (true) {
                val line = source.readUtf8Line() ?: break
                when {
                    line.startsWith("data:") -> {
                        val payload = line.removePrefix("data:").trim()
                        // Reading stops here even if more lines follow, and use then closes the
                        // response.
                        if (payload == "[DONE]") break
                        if (payload.isNotEmpty()) {
                            onData(payload)
                        }
                        emitted = true
                    }
                    line.startsWith("event:") -> Unit // 忽略事件类型行
                    // Before any data: line, a line that starts with "{" after leading whitespace
                    // is forwarded whole, which covers servers that answer with plain JSON lines;
                    // other lines, such as ":" comments or id:, are dropped.
                    line.isNotBlank() && !emitted && line.trimStart().startsWith("{") -> {
                        // 容错：尚未出现 data: 行时，整段 JSON 行也直接回调。
                        onData(line.trim())
                    }
                }
            }
        }
    } finally {
        reg.dispose()
    }
}

/** GET 查询。 */
internal suspend fun getForText(url: String, apiKey: String): String =
    withContext(Dispatchers.IO) {
        // Same cancel and error handling as postForText, but the headers come from authHeaders
        // with the default JSON Accept.
        val request = Request.Builder()
            .url(url)
            .headers(authHeaders(apiKey))
            .get()
            .build()
        val call = HttpHolder.client.newCall(request)
        val reg = coroutineContext.job.invokeOnCompletion { runCatching { call.cancel() } }
        try {
            call.execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw AiException(errorMessage(response.code, text), response.code)
                text
            }
        } finally {
            reg.dispose()
        }
    }
