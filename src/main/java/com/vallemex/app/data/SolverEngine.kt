/*
 * Takes a session from its typed text and images to a stored answer through two model calls: an
 * analysis call that finds the questions and any figure regions, then a solve call for the chosen
 * questions. startAnalyze checks settings, clears the session's earlier results and launches a
 * job. The job analyzes, then solves at once when exactly one question is found, or stops at
 * WAITING_CHOICE until chooseAndSolve is called. The jobs map holds one coroutine per session id,
 * and each launcher cancels the previous entry with Replaced before storing its own. Streamed text
 * and thinking collect in StringBuilders and are copied into the store at most once per
 * FLUSH_INTERVAL_MS, with thinking cut to about its last THINKING_LIMIT characters.
 */
package com.vallemex.app.data

import android.util.Log
import com.vallemex.app.ai.AiEvent
import com.vallemex.app.ai.AiException
import com.vallemex.app.ai.AiPart
import com.vallemex.app.ai.AiRequest
import com.vallemex.app.ai.DeepSeekClient
import com.vallemex.app.ai.Prompts
import com.vallemex.app.util.extractJsonObject
import com.vallemex.app.util.lenientJson
import com.vallemex.app.util.plainPreview
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * Runs the Analyze -> (Choose) -> Solve pipeline as app-scoped coroutines, writing every
 * step directly into the shared [SessionStore]; the UI merely observes state.
 *
 * Each session has at most one in-flight job. Starting a new analysis or solve for the same
 * session cancels the previous one.
 */
class SolverEngine(
    private val settingsStore: SettingsStore,
    private val sessionStore: SessionStore,
    private val imageStore: ImageStore,
    private val balanceRepository: BalanceRepository,
) {
    /**
     * SupervisorJob keeps one session's failed job from cancelling the scope or other sessions'
     * jobs, and the IO dispatcher carries the network calls and image encoding.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Written by the public methods on the caller's thread and cleared by each job's finally block
     * on IO threads, so it needs a concurrent map.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    // --- Parsing DTOs (lenient JSON from the model) ------------------------------------------

    @Serializable
    private data class AnalysisDto(
        val subject: String = "",
        val restatement: String = "",
        val questions: List<QuestionDto> = emptyList(),
    )

    /**
     * Every field has a default, so a question missing keys still decodes. The model's index is
     * ignored, because parseAnalysis renumbers the questions it keeps.
     */
    @Serializable
    private data class QuestionDto(
        val index: Int = 0,
        val text: String = "",
        val figures: List<FigureDto> = emptyList(),
    )

    /**
     * image indexes session.images, and x, y, w, h pass unchanged to FigureRef and
     * imageStore.crop. A figure with w or h at or below 0.001 is dropped.
     */
    @Serializable
    private data class FigureDto(
        val image: Int = 0,
        val x: Float = 0f,
        val y: Float = 0f,
        val w: Float = 0f,
        val h: Float = 0f,
        val caption: String = "",
    )

    /** Cancels a session's job when a new analysis or solve takes the session over. */
    private class Replaced : CancellationException("replaced by a newer run")

    /**
     * Returned by analyze and written into the session in a single store update by startAnalyze's
     * job.
     */
    private data class AnalysisResult(
        val subject: String,
        val restatement: String,
        val questions: List<DetectedQuestion>,
        val crops: List<CropImage>,
    )

    // --- Public API --------------------------------------------------------------------------

    /** Begin recognizing the session's question (from its text and/or images). */
    fun startAnalyze(sessionId: String, fromOverlay: Boolean = false) {
        // An unknown session id does nothing and records no error.
        val initial = sessionStore.get(sessionId) ?: return
        // Each check below writes ERROR and returns before the jobs map is touched, so a job
        // already running for this session keeps running.
        if (!initial.hasQuestion) {
            sessionStore.update(sessionId, true) {
                it.copy(status = SessionStatus.ERROR, errorMessage = "请先输入题目或添加图片。")
            }
            return
        }
        // The job reuses this one snapshot for analysis, while solve reads the settings again when
        // it starts.
        val settings = settingsStore.settings.value
        val modelId = settings.effectiveModel()
        if (settings.apiKey.isBlank()) {
            sessionStore.update(sessionId, true) {
                it.copy(
                    status = SessionStatus.ERROR,
                    errorMessage = "还没有填写 DeepSeek API Key。请到「设置 → DeepSeek」中填写。",
                )
            }
            return
        }
        if (modelId.isBlank()) {
            sessionStore.update(sessionId, true) {
                it.copy(
                    status = SessionStatus.ERROR,
                    errorMessage = "还没有选择模型。请到「设置 → DeepSeek」中刷新并选择模型。",
                )
            }
            return
        }
        // Refuse (and say why) when the active model cannot take the session's images.
        if (initial.images.isNotEmpty() && settings.activeModelRejectsImages) {
            sessionStore.update(sessionId, true) {
                it.copy(
                    status = SessionStatus.ERROR,
                    errorMessage = "当前模型「$modelId」不支持图片输入。请换成支持图片的模型（如 deepseek-flash）。",
                )
            }
            return
        }

        // Cancelling with Replaced tells the old job's catch to leave the status alone. The old
        // job's finally removes the map entry only if it still points to that old job, so it
        // cannot remove the job stored below.
        jobs.remove(sessionId)?.cancel(Replaced())
        // The reset happens before launch, so observers see ANALYZING with no leftover answer,
        // thinking or crops. An existing title is kept, otherwise one is built from the question
        // text alone.
        sessionStore.update(sessionId, true) { s ->
            s.copy(
                status = SessionStatus.ANALYZING,
                errorMessage = "",
                restatement = "",
                thinking = "",
                detected = emptyList(),
                selectedIndexes = emptyList(),
                answer = "",
                crops = emptyList(),
                title = s.title.ifBlank { buildTitle(s, "") },
                provider = "DeepSeek",
                model = modelId,
                effort = settings.effort.label,
                fromOverlay = fromOverlay || s.fromOverlay,
            )
        }
        jobs[sessionId] = scope.launch {
            // Captured so the finally block can remove exactly this job and no newer one stored
            // under the same id.
            val job = coroutineContext[Job]
            try {
                // Analyzes the initial snapshot read before the reset, so the text and images used
                // are those present when startAnalyze was called.
                val result = analyze(initial, settings, fromOverlay || initial.fromOverlay)
                // One detected question with index 1 gives [1], status SOLVING and an immediate
                // solve. Two or more questions give an empty list and WAITING_CHOICE.
                val autoSelect = if (result.questions.size == 1) listOf(result.questions.first().index) else emptyList()
                sessionStore.update(sessionId, true) { s ->
                    s.copy(
                        detected = result.questions,
                        selectedIndexes = autoSelect,
                        subject = result.subject,
                        restatement = result.restatement,
                        crops = result.crops,
                        title = buildTitle(s, result.restatement),
                        status = if (autoSelect.isEmpty()) SessionStatus.WAITING_CHOICE else SessionStatus.SOLVING,
                    )
                }
                // Runs inside this same coroutine, so a failure or cancellation during solving
                // lands in the catches below. solve reads the session again and sees the detected
                // list just stored.
                if (autoSelect.isNotEmpty()) solve(sessionId, autoSelect)
            } catch (e: CancellationException) {
                // Only an in-flight status becomes CANCELLED. A session already in WAITING_CHOICE,
                // DONE or ERROR keeps its status, and a job replaced by a newer run leaves the
                // status to that run.
                if (e !is Replaced) sessionStore.update(sessionId, true) { s ->
                    if (s.status == SessionStatus.ANALYZING || s.status == SessionStatus.SOLVING) {
                        s.copy(status = SessionStatus.CANCELLED)
                    } else s
                }
                // The imported type is the one coroutine cancellation throws, so rethrowing lets
                // the job finish as cancelled.
                throw e
            } catch (t: Throwable) {
                // A failure that arrives after the job was cancelled becomes a cancellation rather
                // than an ERROR message.
                if (isActive) {
                    sessionStore.update(sessionId, true) { s ->
                        s.copy(status = SessionStatus.ERROR, errorMessage = friendlyError(t))
                    }
                } else throw CancellationException("cancelled")
            } finally {
                jobs.remove(sessionId, job)
            }
        }
    }

    /** Solve the selected detected questions. */
    fun chooseAndSolve(sessionId: String, indexes: List<Int>) {
        // Does nothing unless an analysis has already stored detected questions. indexes are not
        // checked here, and solve handles values that match nothing.
        val session = sessionStore.get(sessionId) ?: return
        if (session.detected.isEmpty()) return
        jobs.remove(sessionId)?.cancel(Replaced())
        // Clearing the answer and thinking before launch stops a previous answer from showing
        // while the new request starts.
        sessionStore.update(sessionId, true) {
            it.copy(
                selectedIndexes = indexes,
                answer = "", thinking = "", errorMessage = "",
                status = SessionStatus.SOLVING,
            )
        }
        jobs[sessionId] = scope.launch {
            val job = coroutineContext[Job]
            try {
                // Analysis is skipped. solve repeats the key, model and image checks, and any
                // failure there ends as ERROR through the catch below.
                solve(sessionId, indexes)
            } catch (e: CancellationException) {
                // A job replaced by a newer run leaves the status to that run.
                if (e !is Replaced) sessionStore.update(sessionId, true) { s -> s.copy(status = SessionStatus.CANCELLED) }
                throw e
            } catch (t: Throwable) {
                if (isActive) {
                    sessionStore.update(sessionId, true) { s ->
                        s.copy(status = SessionStatus.ERROR, errorMessage = friendlyError(t))
                    }
                } else throw CancellationException("cancelled")
            } finally {
                jobs.remove(sessionId, job)
            }
        }
    }

    /** 重新解题：已识别出题目时重解所选题目，否则重新识别。 */
    fun retry(sessionId: String) {
        val session = sessionStore.get(sessionId) ?: return
        // selectedIndexes may be empty, for example after a WAITING_CHOICE session was cancelled.
        // With detected [1, 2] and no selection, solve falls back to question 1.
        if (session.detected.isNotEmpty()) chooseAndSolve(sessionId, session.selectedIndexes)
        else startAnalyze(sessionId)
    }

    fun cancel(sessionId: String) {
        // A plain cancel, not Replaced, so a running analyze job's catch can also mark the session
        // CANCELLED. This update also covers WAITING_CHOICE, where no job is running.
        jobs.remove(sessionId)?.cancel()
        sessionStore.update(sessionId, true) { s ->
            if (s.status == SessionStatus.ANALYZING || s.status == SessionStatus.SOLVING ||
                s.status == SessionStatus.WAITING_CHOICE
            ) s.copy(status = SessionStatus.CANCELLED) else s
        }
    }

    fun deleteSession(sessionId: String) {
        // The job is cancelled before the store entry is deleted.
        jobs.remove(sessionId)?.cancel()
        sessionStore.delete(sessionId)
    }

    /** Quick connectivity probe. Returns the model's reply (at most 200 chars) or the failure. */
    suspend fun testConnection(): Result<String> = withContext(Dispatchers.IO) {
        // Any exception, including the missing-key check, becomes a failed Result instead of being
        // thrown to the caller.
        runCatching {
            val settings = settingsStore.settings.value
            if (settings.apiKey.isBlank()) throw AiException("请先填写 DeepSeek API Key")
            val modelId = settings.effectiveModel()
            val client = DeepSeekClient(settings.apiKey)
            // Non-streaming, with thinking off and a small output limit. When no model is chosen,
            // a fixed model id is used. A blank reply counts as a failure, and a non-blank one is
            // trimmed and cut to 200 characters.
            client.complete(
                AiRequest(
                    model = modelId.ifBlank { "deepseek-flash" },
                    system = "你是一个连通性测试助手。",
                    parts = listOf(AiPart.Text("请只回复两个字：可用")),
                    effort = Effort.LOW,
                    stream = false,
                    maxOutputTokens = 512,
                    thinking = false,
                ),
            ).ifBlank { throw AiException("接口返回了空内容") }.trim().take(200)
        }
    }

    // --- Pipeline ----------------------------------------------------------------------------

    private suspend fun analyze(
        session: Session,
        settings: AppSettings,
        fromOverlay: Boolean,
    ): AnalysisResult {
        val modelId = settings.effectiveModel()
        // Image parts come first and the prompt text last. An image that fails to encode is left
        // out without an error, which is why the check below is needed.
        val userParts = buildParts(
            session, settings,
            Prompts.analyzeUserText(session.questionText, session.images.size, session.extra),
        )
        // Fail rather than analyze the text alone when none of the session's images could be read.
        if (session.images.isNotEmpty() && userParts.none { it is AiPart.Image }) {
            throw AiException("图片读取失败，请重新添加图片。")
        }

        val analysisRequest = AiRequest(
            model = modelId,
            system = Prompts.analyzeSystem(fromOverlay),
            parts = userParts,
            effort = settings.effort,
            stream = settings.stream,
            // The model's known output ceiling, capped at 65536.
            maxOutputTokens = analysisMaxTokens(settings),
        )

        // Collects streamed answer deltas. It is used when complete returns blank, and it decides
        // whether the non-streaming fallback below is allowed.
        val analysisText = StringBuilder()
        val thinking = StringBuilder()
        val client = DeepSeekClient(settings.apiKey)
        // Throttle thinking publishes to one per FLUSH_INTERVAL_MS; the tail is flushed once
        // more after the request completes.
        var lastThinkingPublish = 0L

        // The callback appends to the builders captured from analyze, so the text streamed so far
        // stays readable after a failure.
        suspend fun streamAnalysis(request: AiRequest): String =
            client.complete(request) { event ->
                when (event) {
                    is AiEvent.TextDelta -> analysisText.append(event.text)
                    is AiEvent.ThinkingDelta -> {
                        thinking.append(event.text)
                        val now = System.currentTimeMillis()
                        // With deltas at 1000, 1200 and 1330 ms, the first is published because
                        // lastThinkingPublish starts at 0, 1200 is skipped, and 1330 is published.
                        if (now - lastThinkingPublish >= FLUSH_INTERVAL_MS) {
                            lastThinkingPublish = now
                            publishThinking(session.id, thinking)
                        }
                    }
                    AiEvent.Completed -> Unit
                }
            }

        // Cancellation is rethrown first, so a cancelled run never reaches the fallback request.
        val rawAnalysis = try {
            streamAnalysis(analysisRequest)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Once analysis text has streamed the failure is real; only a failure before any
            // text falls back to a one-shot non-streaming request.
            if (analysisText.isNotBlank()) throw t
            Log.w("SolverEngine", "识别流式请求失败，回退非流式", t)
            // Only TextDelta events are collected here, and the call's return value becomes
            // rawAnalysis.
            client.complete(analysisRequest.copy(stream = false)) { event ->
                if (event is AiEvent.TextDelta) analysisText.append(event.text)
            }
        }
        // Final unthrottled flush, so thinking that arrived after the last timed publish still
        // reaches the store.
        publishThinking(session.id, thinking)
        // complete's return value wins, and the accumulated deltas are used only when it is blank.
        val rawText = rawAnalysis.ifBlank { analysisText.toString() }
        // Only applies when streaming is enabled. With streaming off, a blank result goes straight
        // to the error below.
        val resolvedAnalysis = if (rawText.isBlank() && settings.stream) {
            // A successful streamed response with empty content is retried without streaming.
            Log.w("SolverEngine", "识别流式返回空内容，回退非流式")
            client.complete(analysisRequest.copy(stream = false))
        } else {
            rawText
        }
        if (resolvedAnalysis.isBlank()) {
            throw AiException("模型没有返回识别结果，请重试或降低思考强度。")
        }

        return parseAnalysis(resolvedAnalysis, session)
    }

    private suspend fun solve(sessionId: String, indexes: List<Int>) {
        // A session deleted in the meantime makes solve return without writing anything.
        val session = sessionStore.get(sessionId) ?: return
        // Settings are read again because chooseAndSolve does not repeat startAnalyze's checks.
        val settings = settingsStore.settings.value
        if (settings.apiKey.isBlank()) throw AiException("还没有填写 DeepSeek API Key")
        val modelId = settings.effectiveModel()
        if (modelId.isBlank()) throw AiException("还没有选择模型")
        if (session.images.isNotEmpty() && settings.activeModelRejectsImages) {
            throw AiException("当前模型「$modelId」不支持图片输入，请换成支持图片的模型。")
        }
        // May be null, and then 0 is passed to DeepSeekClient.maxTokens as the model ceiling.
        val modelInfo = settings.modelInfo(modelId)

        // With detected indexes 1, 2 and 3, indexes [2, 5] selects only question 2, and [7]
        // matches nothing, so question 1 is used.
        val selected = session.detected.filter { it.index in indexes }
            .ifEmpty { session.detected.take(1) }
        // Reached only when detected is empty.
        if (selected.isEmpty()) throw AiException("没有可作答的题目")

        // Used when no restatement was stored or only some of the detected questions were chosen
        // (the stored one restates them all), one line per chosen question, e.g. "第1题：…".
        val restatement = session.restatement.takeIf { selected.size == session.detected.size }.orEmpty().ifBlank {
            selected.joinToString("\n") { "第${it.index}题：${it.text}" }
        }
        // Images are encoded again for this request with the current imageMaxEdge setting.
        val commonParts = buildParts(
            session, settings,
            Prompts.solveUserText(restatement, selected, session.extra, session.images.size),
        )

        val solveRequest = AiRequest(
            model = modelId,
            system = Prompts.solveSystem(effortInstruction(settings.effort), settings.extraSystemPrompt),
            parts = commonParts,
            effort = settings.effort,
            stream = settings.stream,
            maxOutputTokens = DeepSeekClient.maxTokens(settings.effort, modelInfo?.maxOutputTokens ?: 0L),
        )

        // Stores the indexes actually solved, so a fallback to the first question is visible in
        // the session.
        sessionStore.update(sessionId, true) { s ->
            s.copy(
                status = SessionStatus.SOLVING,
                selectedIndexes = selected.map { it.index },
                answer = "",
                thinking = "",
                errorMessage = "",
                provider = "DeepSeek",
                model = modelId,
                effort = settings.effort.label,
            )
        }

        val answer = StringBuilder()
        val thinkingSoFar = StringBuilder()
        var lastSolvePublish = 0L
        // Drops any call less than FLUSH_INTERVAL_MS after the last one that went through. The
        // final content is written separately after the request ends.
        fun publish() {
            val now = System.currentTimeMillis()
            if (now - lastSolvePublish < FLUSH_INTERVAL_MS) return
            lastSolvePublish = now
            sessionStore.update(sessionId) { s ->
                s.copy(answer = answer.toString(), thinking = thinkingTail(thinkingSoFar))
            }
        }

        val client = DeepSeekClient(settings.apiKey)
        var raw: String
        try {
            // publish is attempted after every event, including Completed.
            raw = client.complete(solveRequest) { event ->
                when (event) {
                    is AiEvent.TextDelta -> answer.append(event.text)
                    is AiEvent.ThinkingDelta -> thinkingSoFar.append(event.text)
                    AiEvent.Completed -> Unit
                }
                // Throttled publish of the streamed answer and thinking.
                publish()
            }
        } catch (t: Throwable) {
            // Keep what has already streamed before the error propagates to the caller's catch.
            if (answer.isNotEmpty() || thinkingSoFar.isNotEmpty()) {
                sessionStore.update(sessionId, true) { s ->
                    s.copy(answer = answer.toString(), thinking = thinkingTail(thinkingSoFar))
                }
            }
            throw t
        }
        // Only a successful but empty streamed response is retried without streaming.
        if (raw.isBlank() && answer.isEmpty() && settings.stream) {
            // The non-streaming retry appends its text to answer and replaces raw with its return
            // value.
            raw = client.complete(solveRequest.copy(stream = false)) { event ->
                if (event is AiEvent.TextDelta) answer.append(event.text)
            }
        }
        // complete's return value wins over the accumulated deltas.
        val answerText = raw.ifBlank { answer.toString() }
        if (answerText.isBlank()) {
            throw AiException("模型没有返回内容，请重试或更换模型。")
        }

        // Final write with the full answer. The title is rebuilt, and it falls back to the
        // restatement when no question text was typed.
        sessionStore.update(sessionId, true) { s ->
            s.copy(
                status = SessionStatus.DONE,
                answer = answerText,
                thinking = thinkingTail(thinkingSoFar),
                title = buildTitle(s, restatement),
            )
        }
        // Launched in the engine scope rather than as a child of this job, so cancelling or
        // replacing the session's job does not stop it.
        scope.launch { balanceRepository.refresh() }
    }

    // --- Helpers -----------------------------------------------------------------------------

    private fun publishThinking(sessionId: String, thinking: StringBuilder) {
        // Skipping empty thinking keeps the store from being cleared when the model sends no
        // thinking.
        if (thinking.isEmpty()) return
        sessionStore.update(sessionId) { s -> s.copy(thinking = thinkingTail(thinking)) }
    }

    /**
     * Length 6500 gives cut 500. A newline at 520 makes the tail start at 521, which is 5979
     * characters. With no newline after 500, indexOf returns -1 and the tail is exactly the last
     * 6000 characters.
     */
    private fun thinkingTail(sb: StringBuilder): String =
        if (sb.length > THINKING_LIMIT) {
            // Start the tail at the next line boundary so it never begins mid-line.
            val cut = sb.length - THINKING_LIMIT
            val nl = sb.indexOf("\n", cut).let { if (it in cut until sb.length) it + 1 else cut }
            sb.substring(nl)
        } else {
            sb.toString()
        }

    /**
     * A ceiling of 8192 gives 8192, 131072 gives 65536, and null or 0 gives 65536. Values above
     * Int.MAX_VALUE are clamped before toInt.
     */
    private fun analysisMaxTokens(settings: AppSettings): Int =
        min(
            65536,
            settings.effectiveModelInfo()?.maxOutputTokens?.takeIf { it > 0L }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
                ?: 65536,
        )

    /**
     * The when is used as an expression with no else branch, so every Effort value needs its own
     * instruction here.
     */
    private fun effortInstruction(effort: Effort): String = when (effort) {
        Effort.LOW -> "先给清晰结论，再给必要的关键步骤；不必面面俱到。"
        Effort.HIGH -> "先给出清晰的解题思路，再逐步推导；关键步骤说明依据，不跳步。"
        Effort.MAX -> "进行尽可能深入、周全的推理：尝试多种方法交叉验证，逐项排查易错点与边界情况，完成自我复核后再给出最终结论。"
    }

    /**
     * Images keep session order and any that toBase64 cannot encode are skipped. The text part
     * always comes last.
     */
    private fun buildParts(session: Session, settings: AppSettings, text: String): List<AiPart> {
        val parts = mutableListOf<AiPart>()
        session.images.forEach { path ->
            imageStore.toBase64(path, settings.imageMaxEdge)?.let { parts.add(AiPart.Image(it)) }
        }
        parts.add(AiPart.Text(text))
        return parts
    }

    private fun parseAnalysis(raw: String, session: Session): AnalysisResult {
        // The error message carries the first 300 characters of the raw reply so the user can see
        // what the model sent.
        val json = extractJsonObject(raw)
            ?: throw AiException("题目识别失败：返回内容不是 JSON。\n${raw.take(300)}")

        // Decoding errors become an AiException, which friendlyError shows using its message, here
        // cut to 200 characters.
        val dto = try {
            lenientJson.decodeFromString(AnalysisDto.serializer(), json)
        } catch (t: Throwable) {
            throw AiException("题目识别结果解析失败：${t.message?.take(200)}")
        }

        // Questions with blank text and no figures are dropped and the rest renumbered from 1.
        // Model texts "A", "" and "C" give question 1 "A" and question 2 "C". A figure-only
        // question gets placeholder text.
        val detected = dto.questions
            .filter { it.text.isNotBlank() || it.figures.isNotEmpty() }
            .mapIndexed { i, q ->
                DetectedQuestion(
                    index = i + 1,
                    text = q.text.ifBlank { "（本题目为图片，请参考附图）" },
                    figures = q.figures.mapNotNull { f ->
                        if (f.w <= 0.001f || f.h <= 0.001f) null
                        else FigureRef(f.image, f.x, f.y, f.w, f.h, f.caption)
                    },
                )
            }
            .ifEmpty {
                // No question recognized: fall back to a single question built from the typed
                // text so the user can still solve it.
                if (session.questionText.isBlank()) {
                    // With no typed text to fall back on, the analysis fails and the launcher
                    // records ERROR.
                    throw AiException("没有识别到题目，请换一张更清晰的图片。")
                }
                listOf(DetectedQuestion(1, session.questionText, emptyList()))
            }

        // A figure whose image index is outside session.images, or whose crop returns null, is
        // skipped. A blank caption is replaced by a label naming the question number.
        val crops = mutableListOf<CropImage>()
        detected.forEach { q ->
            q.figures.forEach { fig ->
                val path = session.images.getOrNull(fig.image) ?: return@forEach
                imageStore.crop(path, fig, fig.caption.ifBlank { "第${q.index}题附图" })
                    ?.let { crops.add(it) }
            }
        }

        // A blank restatement is rebuilt one line per question, in the same format solve uses for
        // partial selections.
        val restatement = dto.restatement.ifBlank {
            detected.joinToString("\n") { "第${it.index}题：${it.text}" }
        }
        return AnalysisResult(dto.subject, restatement, detected, crops)
    }

    /**
     * Typed text wins over fallback. A source still blank after preview means an image-count title
     * when there are images, else a fixed name. Blank text, blank fallback and two images give a
     * title showing 2.
     */
    private fun buildTitle(session: Session, fallback: String): String {
        val source = session.questionText.ifBlank { fallback }.plainPreview(40)
        return when {
            source.isNotBlank() -> source.take(30)
            session.images.isNotEmpty() -> "图片题目 · ${session.images.size} 张"
            else -> "未命名题目"
        }
    }

    /**
     * AiException is mapped by HTTP code: 503 falls in the 500..599 branch, while an unlisted code
     * uses the exception message. IOException becomes a network message, and anything else shows
     * its message or, when blank, its class name.
     */
    private fun friendlyError(t: Throwable): String = when (t) {
        is AiException -> when (t.httpCode) {
            401, 403 -> "鉴权失败（HTTP ${t.httpCode}）：请检查 DeepSeek API Key 是否正确。\n${t.message}"
            402 -> "DeepSeek 余额不足：请到 platform.deepseek.com 充值后重试。\n${t.message}"
            404 -> "接口地址不可用（404）：请确认使用的是官方接口。\n${t.message}"
            422 -> "请求参数不被接受（422）：请降低思考强度或更换模型。\n${t.message}"
            429 -> "请求过于频繁或额度受限（429）：请稍后重试。\n${t.message}"
            in 500..599 -> "DeepSeek 服务端错误（HTTP ${t.httpCode}）：请稍后重试。\n${t.message}"
            else -> t.message ?: "请求失败"
        }
        is IOException -> "网络错误：${t.message ?: "无法连接，请检查网络或代理"}。"
        else -> t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
    }

    /**
     * Shared by the analysis and solve throttles and by thinkingTail.
     */
    private companion object {
        // Minimum interval between throttled progress publishes.
        const val FLUSH_INTERVAL_MS = 320L

        // Maximum number of thinking characters kept in a session.
        const val THINKING_LIMIT = 6000
    }
}
