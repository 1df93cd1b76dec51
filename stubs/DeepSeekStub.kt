// Stand-in for the DeepSeek API and the update server, for tests and the local run; not the real service.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vallemex.app.ai.Prompts
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Stand-in for the DeepSeek API and the update server, for tests and the local run; not the real service.
 *
 * Serves on 127.0.0.1: GET /models, GET /user/balance, POST /anthropic/v1/messages (SSE or one JSON
 * body) and GET /update.json. Replies are worked out from each request: the analysis step splits the
 * user's numbered text into questions, the solve step answers the "第N题：" lines it is asked about.
 */
class DeepSeekStub(val apiKey: String) : AutoCloseable {
    private class Model(val id: String, val name: String, val image: Boolean, val levels: List<String>)
    private class Update(val code: Int, val name: String, val changelog: List<String>)
    private class Reply(val thinking: String?, val text: String)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val received = CopyOnWriteArrayList<JsonObject>()
    private val lock = Any()
    /**
     * The starting balance is fixed at 10.00 granted plus 100.00 topped up, unlike the real
     * service, which reports the account's actual balance.
     */
    private var grantedCents = 1_000L
    private var toppedUpCents = 10_000L
    @Volatile private var update: Update? = null

    /** How long each POST /anthropic/v1/messages waits before it answers, read as it arrives (a slow model). */
    @Volatile var replyDelayMs = 0L

    /** Request bodies received at POST /anthropic/v1/messages, in order (thread-safe list). */
    val messages: List<JsonObject> get() = received

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "DeepSeekStub is not started" }.address.port}"

    /** Binds 127.0.0.1 on a free port and returns this. */
    fun start(): DeepSeekStub = synchronized(lock) {
        if (server != null) return this
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "deepseek-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            setExecutor(pool)
            createContext("/") { handle(it) }
            start()
        }
        executor = pool
        this
    }

    /** The update JSON that GET /update.json serves (404 until set). */
    fun serveUpdate(versionCode: Int, versionName: String, changelog: List<String> = emptyList()) {
        update = Update(versionCode, versionName, changelog.toList())
    }

    /** Points the app here through the deepseek.host and update.url system properties. */
    fun pointAppHere(): DeepSeekStub {
        System.setProperty("deepseek.host", baseUrl)
        System.setProperty("update.url", "$baseUrl/update.json")
        return this
    }

    override fun close() {
        synchronized(lock) {
            server?.stop(0)
            executor?.shutdownNow()
            server = null
            executor = null
        }
    }

    // --- Routing -----------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        try {
            when ("${ex.requestMethod} ${ex.requestURI.path.trimEnd('/')}") {
                "GET /models" -> if (authorized(ex)) respond(ex, 200, modelsJson())
                "GET /user/balance" -> if (authorized(ex)) respond(ex, 200, balanceJson())
                "POST /anthropic/v1/messages" -> handleMessages(ex)
                "GET /update.json" -> update?.let { respond(ex, 200, updateJson(it)) } ?: fail(ex, 404, "Not Found")
                else -> fail(ex, 404, "Not Found")
            }
        } catch (t: Throwable) {
            // Fails quietly when the headers were already sent (e.g. the client left mid-stream).
            runCatching { fail(ex, 500, "Stub error: ${t.message ?: t.javaClass.simpleName}") }
        } finally {
            ex.close()
        }
    }

    private fun authorized(ex: HttpExchange): Boolean {
        val ok = ex.requestHeaders.getFirst("Authorization")?.trim() == "Bearer $apiKey"
        if (!ok) fail(ex, 401, "Authentication Fails, the API key is invalid")
        return ok
    }

    private fun handleMessages(ex: HttpExchange) {
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }
            .getOrNull() ?: return fail(ex, 400, "Invalid JSON body")
        received += body
        Thread.sleep(replyDelayMs)
        if (!authorized(ex)) return
        val stream = (body["stream"] as? JsonPrimitive)?.booleanOrNull == true
        val model = MODELS.firstOrNull { it.id == body.str("model") }
        if (model == null) {
            if (!stream) return fail(ex, 400, "Model Not Exist")
            return sendSse(ex, listOf(json("type" to "error", "error" to json("message" to "Model Not Exist"))))
        }
        val parts = (body["messages"] as? JsonArray).orEmpty()
            .flatMap { ((it as? JsonObject)?.get("content") as? JsonArray).orEmpty() }
            .mapNotNull { it as? JsonObject }
        val images = parts.count { it.str("type") == "image" }
        if (images > 0 && !model.image) return fail(ex, 422, "this model does not support image input")
        val userText = parts.filter { it.str("type") == "text" }.joinToString("\n") { it.str("text").orEmpty() }
        val system = body.str("system").orEmpty()
        val thinking = (body["thinking"] as? JsonObject)?.str("type") == "enabled"
        // Replies are built by parsing the prompt text, not by a model as on the real service:
        // analysis splits numbered lines, and solving does only simple arithmetic on the first "a
        // op b" found.
        val reply = if (system.startsWith(Prompts.ANALYZE_SYSTEM)) analyze(userText, images, thinking, stream)
        else solve(userText, thinking)
        // Every answered request costs a flat 5 cents, taken from granted before topped-up and
        // never below zero; the real service bills by the tokens used.
        charge()

        val id = "msg_" + UUID.randomUUID().toString().replace("-", "").take(24)
        // Token counts are only estimated, at half the character count plus 500 per image, where
        // the real service counts with its tokenizer. For example, a 300-character system prompt,
        // 100 characters of text and one image give 200 + 500 = 700.
        val inputTokens = (system.length + userText.length) / 2 + images * 500
        val outputTokens = (reply.text.length + (reply.thinking?.length ?: 0)) / 2 + 1
        if (stream) return sendSse(ex, streamEvents(id, model.id, reply, inputTokens, outputTokens))
        val content = listOfNotNull(
            reply.thinking?.let { json("type" to "thinking", "thinking" to it) },
            json("type" to "text", "text" to reply.text),
        )
        respond(ex, 200, message(id, model.id, content, "end_turn", usage(inputTokens, outputTokens)))
    }

    // --- Answers -----------------------------------------------------------------------------

    private fun analyze(userText: String, imageCount: Int, thinking: Boolean, stream: Boolean): Reply {
        val typed = userText.substringAfter("【用户输入的文字】\n").substringBefore("\n\n【图片】").trim()
            .takeUnless { it == "（无文字，只有图片）" }.orEmpty()
        val questions = when {
            typed.isNotEmpty() -> splitQuestions(typed)
            imageCount > 0 -> listOf("图片中的题目")
            else -> emptyList()
        }
        val subject = if (MATH.containsMatchIn(typed)) "数学" else "其他"
        // Every attached image becomes one figure box on the first question.
        val figures = List(imageCount) { k ->
            json("image" to k, "x" to 0.1, "y" to 0.1, "w" to 0.8, "h" to 0.8, "caption" to "第${k + 1}张图")
        }
        val analysis = json(
            "subject" to subject,
            "restatement" to questions.withIndex().joinToString("\n") { (i, q) -> "第${i + 1}题：$q" },
            "questions" to questions.mapIndexed { i, q ->
                json("index" to i + 1, "text" to q, "figures" to if (i == 0) figures else emptyList())
            },
        )
        // Bare JSON when streaming; a sentence of prose and a ```json fence otherwise (the app copes with both).
        val pretty = PRETTY.encodeToString(JsonObject.serializer(), analysis)
        val text = if (stream) analysis.toString() else "已识别出 ${questions.size} 道题，结果如下。\n\n```json\n$pretty\n```"
        return Reply(
            if (thinking) "先读题：共 ${questions.size} 题，附图 $imageCount 张。按编号拆分题目，学科判断为$subject。" else null,
            text,
        )
    }

    /** One question per numbered line ("1." "2、" "3．"); unnumbered lines join the item before. */
    private fun splitQuestions(text: String): List<String> {
        val lead = StringBuilder()
        val items = mutableListOf<StringBuilder>()
        for (line in text.lines()) {
            val m = NUMBERED.find(line)
            when {
                m != null -> items += StringBuilder(m.groupValues[1].trim())
                items.isNotEmpty() -> items.last().append('\n').append(line)
                else -> lead.append(line).append('\n')
            }
        }
        if (items.isNotEmpty() && lead.isNotBlank()) items[0].insert(0, lead)
        return items.map { it.toString().trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf(text) }
    }

    private fun solve(userText: String, thinking: Boolean): Reply {
        val asked = askedQuestions(userText)
        val text = asked.withIndex().joinToString("\n\n") { (i, q) ->
            val (n, question) = q
            val svg = if (i == 0) "\n\n```svg\n${svgFor(n)}\n```" else ""
            "### 第${n}题\n\n题目：$question\n\n**答案**：${answerFor(question)}$svg"
        }
        val names = asked.joinToString("、") { "第${it.first}题" }
        return Reply(if (thinking) "先读题：共 ${asked.size} 题（$names），逐题求解并核对结果。" else null, text)
    }

    /** The "第N题：text" lines under 【需要作答的题目】 when present, else in the restatement section. */
    private fun askedQuestions(userText: String): List<Pair<Int, String>> {
        val head = listOf("【需要作答的题目】", "【题目复述").firstOrNull { it in userText }
        val section = if (head == null) userText else userText.substringAfter(head).substringAfter('\n').let { s ->
            s.substring(0, listOf("\n\n【", "\n\n请").map { s.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: s.length)
        }
        val found = mutableListOf<Pair<Int, StringBuilder>>()
        for (line in section.lines()) {
            val m = ASKED.find(line)
            when {
                m != null -> found += m.groupValues[1].toInt() to StringBuilder(m.groupValues[2].trim())
                found.isNotEmpty() && line.isNotBlank() -> found.last().second.append('\n').append(line.trim())
            }
        }
        return found.map { it.first to it.second.toString() }
            .ifEmpty { listOf(1 to section.trim().ifEmpty { userText.trim() }) }
    }

    private fun answerFor(question: String): String {
        val m = ARITH.find(question) ?: return "本题没有可直接计算的算式，答案即题目所述：$question"
        val (a, op, b) = m.destructured
        val x = BigInteger(a)
        val y = BigInteger(b)
        val (sign, result) = when (op) {
            "+" -> "+" to x + y
            "-" -> "-" to x - y
            else -> "\\times" to x * y
        }
        return "\$$a $sign $b = $result\$"
    }

    private fun svgFor(n: Int) = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 240 120">
  <circle cx="60" cy="60" r="36" fill="none" stroke="#1565C0" stroke-width="3"/>
  <text x="112" y="66" font-family="sans-serif" font-size="18" fill="#212121">第${n}题</text>
</svg>"""

    // --- Other endpoints -----------------------------------------------------------------------

    private fun modelsJson() = json(
        "object" to "list",
        "data" to MODELS.map { m ->
            json(
                "id" to m.id, "object" to "model", "owned_by" to "deepseek", "name" to m.name,
                "context_window" to 1_000_000, "max_output_tokens" to 384_000,
                "input_modalities" to if (m.image) listOf("text", "image") else listOf("text"),
                "effort" to json("supported_levels" to m.levels, "default_level" to "high"),
            )
        },
    )

    private fun charge() = synchronized(lock) {
        val fromGranted = minOf(5L, grantedCents)
        grantedCents -= fromGranted
        toppedUpCents = (toppedUpCents - (5L - fromGranted)).coerceAtLeast(0L)
    }

    private fun balanceJson(): JsonObject {
        val (granted, toppedUp) = synchronized(lock) { grantedCents to toppedUpCents }
        fun money(cents: Long, rate: Double) = String.format(Locale.US, "%.2f", cents / 100.0 / rate)
        fun entry(currency: String, rate: Double) = json(
            "currency" to currency,
            "total_balance" to money(granted + toppedUp, rate),
            "granted_balance" to money(granted, rate),
            "topped_up_balance" to money(toppedUp, rate),
        )
        // Dollars come from a fixed rate of 7.0 CNY, so the stub's 110 CNY is reported as 15.71
        // USD.
        val infos = listOf(entry("USD", 7.0), entry("CNY", 1.0))
        return json("is_available" to (granted + toppedUp > 0), "balance_infos" to infos)
    }

    private fun updateJson(u: Update) = json(
        "versionCode" to u.code, "versionName" to u.name,
        "downloadUrl" to "$baseUrl/app.apk", "pageUrl" to "$baseUrl/releases/${u.name}",
        "sizeBytes" to 12_582_912L, "changelog" to u.changelog,
        "force" to false, "publishedAt" to LocalDate.now().toString(),
    )

    // --- Wire helpers --------------------------------------------------------------------------

    /** message_start, a content block per kind (thinking when enabled, then text), message_delta, message_stop. */
    private fun streamEvents(id: String, model: String, reply: Reply, input: Int, output: Int): List<JsonObject> {
        val start = message(id, model, emptyList(), null, usage(input, 0))
        val events = mutableListOf(json("type" to "message_start", "message" to start))
        val blocks = listOfNotNull(reply.thinking?.let { "thinking" to it }, "text" to reply.text)
        blocks.forEachIndexed { i, (kind, text) ->
            val block = json("type" to kind, kind to "")
            events += json("type" to "content_block_start", "index" to i, "content_block" to block)
            chunks(text).forEach { piece ->
                val delta = json("type" to "${kind}_delta", kind to piece)
                events += json("type" to "content_block_delta", "index" to i, "delta" to delta)
            }
            events += json("type" to "content_block_stop", "index" to i)
        }
        events += json(
            "type" to "message_delta",
            "delta" to json("stop_reason" to "end_turn", "stop_sequence" to null),
            "usage" to usage(input, output),
        )
        events += json("type" to "message_stop")
        return events
    }

    /** Four roughly equal pieces (fewer for very short text), never splitting a surrogate pair. */
    private fun chunks(text: String): List<String> {
        val count = text.length.coerceIn(1, 4)
        val out = mutableListOf<String>()
        var start = 0
        for (k in 1..count) {
            var end = if (k == count) text.length else text.length * k / count
            if (end in 1 until text.length && text[end - 1].isHighSurrogate()) end++
            if (end > start) out += text.substring(start, end).also { start = end }
        }
        return out
    }

    private fun message(id: String, model: String, content: List<JsonObject>, stop: String?, usage: JsonObject) = json(
        "id" to id, "type" to "message", "role" to "assistant", "model" to model, "content" to content,
        "stop_reason" to stop, "stop_sequence" to null, "usage" to usage,
    )

    private fun usage(input: Int, output: Int) = json("input_tokens" to input, "output_tokens" to output)

    /** Each event as "event: <type>\ndata: <json>\n\n", flushed one by one. */
    private fun sendSse(ex: HttpExchange, events: List<JsonObject>) {
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        for (data in events) {
            out.write("event: ${data.str("type")}\ndata: $data\n\n".toByteArray())
            out.flush()
        }
    }

    private fun fail(ex: HttpExchange, code: Int, message: String) =
        respond(ex, code, json("error" to json("message" to message)))

    private fun respond(ex: HttpExchange, code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun json(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to toJson(v) })

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map { toJson(it) })
        else -> error("not JSON: $value")
    }

    private companion object {
        /**
         * A fixed list of two models, of which only deepseek-flash accepts image input.
         */
        val MODELS = listOf(
            Model("deepseek-flash", "DeepSeek Flash", image = true, levels = listOf("low", "high", "max")),
            Model("deepseek-v4-pro", "DeepSeek V4 Pro", image = false, levels = listOf("high", "max")),
        )
        val PRETTY = Json { prettyPrint = true }
        val NUMBERED = Regex("""^\s*\d+\s*(?:[、．]|\.(?!\d))\s*(.*)$""")
        val ASKED = Regex("""^\s*第\s*(\d+)\s*题\s*[：:]\s*(.*)$""")
        val ARITH = Regex("""(-?\d+)\s*([+\-*×])\s*(-?\d+)""")
        val MATH = Regex("""[0-9０-９+\-*/×÷=<>≤≥√π^]""")
    }
}
