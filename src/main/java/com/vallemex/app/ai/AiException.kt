package com.vallemex.app.ai

/** AI 接口调用失败；httpCode 为 HTTP 状态码（非 HTTP 错误时为 0）。 */
class AiException(message: String, val httpCode: Int = 0) : Exception(message)
