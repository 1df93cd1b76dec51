/*
 * Checks the DeepSeek client layer against the stub: model and balance fetches, streamed and
 * one-shot completions, and the parsers for models, balance, error text and JSON objects. request
 * builds an AiRequest with effort MAX and 1234 max tokens, appending the question text after any
 * given parts. complete runs DeepSeekClient to the end and collects every event.
 * stub.messages.last() then holds the body that was sent, read by key path with at.
 */
package com.vallemex.app.ai

import com.vallemex.app.AppTestBase
import com.vallemex.app.data.Effort
import com.vallemex.app.util.extractJsonObject
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DeepSeekApiTest : AppTestBase() {
    /**
     * Parts go before the question text, so a given image becomes content element 0.
     */
    private fun request(stream: Boolean, thinking: Boolean, vararg parts: AiPart, model: String = "deepseek-flash") =
        AiRequest(model, "你是测试助手。", parts.toList() + AiPart.Text("第1题：计算 12+30"), Effort.MAX, stream, 1234, thinking)

    private fun complete(r: AiRequest, events: MutableList<AiEvent> = mutableListOf()) =
        runBlocking { DeepSeekClient(KEY).complete(r) { events += it } }

    private fun failure(r: AiRequest) = assertThrows(AiException::class.java) { complete(r) }
    /**
     * Walks every key but the last through nested objects; null if a step is missing or not an
     * object, while a non-primitive final value throws.
     */
    private fun JsonObject.at(vararg path: String): String? =
        path.dropLast(1).fold(this as JsonObject?) { o, k -> o?.get(k) as? JsonObject }?.get(path.last())?.jsonPrimitive?.content

    @Test
    fun modelsAndBalanceNeedTheKey() = runBlocking {
        // Keyed by id so the asserts ignore the order the models arrive in.
        val models = DeepSeekService.fetchModels(KEY).associateBy { it.id }
        assertEquals(setOf("deepseek-flash", "deepseek-v4-pro"), models.keys)
        assertEquals(true to listOf("low", "high", "max"), models.getValue("deepseek-flash").let { it.supportsImage to it.efforts })
        assertEquals(false to listOf("high", "max"), models.getValue("deepseek-v4-pro").let { it.supportsImage to it.efforts })

        val balance = DeepSeekService.fetchBalance(KEY) // USD is listed first
        // CNY is picked although USD comes first in the list.
        assertEquals("CNY" to "110.00", balance.currency to balance.total)
        assertTrue(balance.available)

        // A wrong key gives 401, and the message starts with the code and the server text joined
        // by ' · ', the form errorMessage builds.
        val e = assertThrows(AiException::class.java) { runBlocking { DeepSeekService.fetchModels("sk-wrong") } }
        assertEquals(401, e.httpCode)
        assertTrue(e.message!!, e.message!!.startsWith("HTTP 401 · Authentication Fails"))
    }

    @Test
    fun streamedReplyWithThinkingSendsEffortAndBudget() {
        val events = mutableListOf<AiEvent>()
        val text = complete(request(stream = true, thinking = true), events)
        assertTrue(text, "12 + 30 = 42" in text)
        assertTrue(events.any { it is AiEvent.ThinkingDelta })
        // The returned text equals all TextDelta pieces joined in order.
        assertEquals(text, events.filterIsInstance<AiEvent.TextDelta>().joinToString("") { it.text })
        assertEquals(AiEvent.Completed, events.last())

        val body = stub.messages.last()
        assertEquals("1234", body.at("max_tokens"))
        // 1234 and max both come from request().
        assertEquals("enabled" to "max", body.at("thinking", "type") to body.at("output_config", "effort"))
    }

    @Test
    fun oneShotReplyWithoutThinkingCarriesImageAndNoEffort() {
        val events = mutableListOf<AiEvent>()
        val text = complete(request(stream = false, thinking = false, AiPart.Image("/9j/AAEC")), events)
        // Without streaming the reply is a single TextDelta, then Completed.
        assertEquals(listOf(AiEvent.TextDelta(text), AiEvent.Completed), events)
        assertTrue(text, "第1题" in text)

        val body = stub.messages.last()
        assertEquals("disabled", body.at("thinking", "type"))
        // With thinking off no output_config is sent, even though the request carries effort MAX.
        assertNull(body["output_config"])
        // single() also asserts the body holds exactly one message.
        val image = body["messages"]!!.jsonArray.single().jsonObject["content"]!!.jsonArray[0].jsonObject
        assertEquals(listOf("image", "base64", "image/jpeg", "/9j/AAEC"),
            listOf(image.at("type"), image.at("source", "type"), image.at("source", "media_type"), image.at("source", "data")))
    }

    @Test
    fun streamedFailuresBecomeAiExceptions() {
        // an SSE error event in a 200 stream, then a non-2xx reply to a streaming request
        assertEquals("Model Not Exist", failure(request(stream = true, thinking = true, model = "deepseek-nope")).message)
        // The non-2xx case: pro rejects image input with 422, and the server's text stays in the
        // message.
        val rejected = failure(request(stream = true, thinking = true, AiPart.Image("AQID"), model = "deepseek-v4-pro"))
        assertEquals(422, rejected.httpCode)
        assertTrue(rejected.message!!, "does not support image input" in rejected.message!!)
    }

    @Test
    fun extractJsonObjectFindsTheFirstBalancedObject() {
        assertEquals("{\"a\":1}", extractJsonObject("结果如下。\n```json\n{\"a\":1}\n```"))
        // A brace inside a string, an escaped quote and nested values must not end the match; the
        // later object is ignored.
        val tricky = """{"t":"x}{\"y","q":[{"b":{}}]}"""
        assertEquals(tricky, extractJsonObject("前言 $tricky 后记 {\"z\":2}"))
        // An array alone is no object, and an unclosed object gives null rather than a partial
        // match.
        assertNull(extractJsonObject("没有对象 [1, 2]"))
        assertNull(extractJsonObject("""{"a":{"b":1}"""))
    }

    @Test
    fun parseModelsInfersImageSupportAndFallsBackOnEfforts() {
        val models = parseModels("""{"data":[{"id":"deepseek-reasoner"},
            {"id":"acme-vision-pro","effort":{"supported_levels":["ultra"]}},
            {"id":"deepseek-flash-lite","input_modalities":["text"],"effort":{"supported_levels":["MAX","high","high"]}},
            {"id":"","name":"blank id"}]}""")
        // The blank id is dropped, and the result is not in input order.
        assertEquals(listOf("acme-vision-pro", "deepseek-reasoner", "deepseek-flash-lite"), models.map { it.id })
        // With no input_modalities, support depends on the id; an explicit text-only list turns it
        // off.
        assertEquals(listOf(true, false, false), models.map { it.supportsImage })
        // Unknown levels fall back to low, high, max; known ones are lower-cased, de-duplicated
        // and put in low-to-max order.
        assertEquals(listOf(listOf("low", "high", "max"), listOf("high", "max")), listOf(models[0].efforts, models[2].efforts))
        // Non-JSON yields an empty list, not an exception.
        assertTrue(parseModels("not json").isEmpty())
    }

    @Test
    fun parseBalanceFallsBackToFirstEntryOrNone() {
        // With no CNY entry the first entry is used.
        val usd = parseBalance("""{"is_available":true,"balance_infos":[{"currency":"USD","total_balance":"1.50"}]}""")
        assertEquals("USD" to "1.50", usd.currency to usd.total)
        val none = parseBalance("""{"is_available":true}""")
        // Missing balance_infos still parses, with hasData true and an empty total.
        assertEquals(Triple(true, true, ""), Triple(none.available, none.hasData, none.total))
        // Unlike parseModels, non-JSON input throws here.
        assertThrows(AiException::class.java) { parseBalance("<html>") }
    }

    @Test
    fun errorMessagePrecedence() {
        assertEquals("top", extractErrorMessage("""{"message":"top","error":{"message":"nested"}}"""))
        // A blank top-level message is skipped, and error.message beats detail.message.
        assertEquals("nested", extractErrorMessage("""{"message":" ","error":{"message":"nested"},"detail":{"message":"d"}}"""))
        // detail.message beats a plain-string error.
        assertEquals("d", extractErrorMessage("""{"detail":{"message":"d"},"error":"plain"}"""))
        assertEquals("plain", extractErrorMessage("""{"error":"plain"}"""))
        assertEquals("HTTP 402 · Insufficient", errorMessage(402, """{"error":{"message":"Insufficient"}}"""))
        // A 500-character body is cut to its first 400 characters after the prefix.
        assertEquals("HTTP 502 · " + "x".repeat(400), errorMessage(502, "x".repeat(500)))
    }
}
