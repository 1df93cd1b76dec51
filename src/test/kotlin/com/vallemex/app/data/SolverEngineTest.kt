/*
 * Runs the container's solve engine end to end against the stub and checks what the stored
 * sessions hold. ready fetches the models with the test key and stores them with an active model.
 * newSession stores a Session and returns its id. awaitStatus waits for a status or ERROR and
 * fails with the session's error message. stub.messages shows which requests went out, analysis
 * requests being told apart from solve requests by their system prompt prefix. Further tests
 * reload the stores from disk, run the update check and stop live capture.
 */
package com.vallemex.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.vallemex.app.AppTestBase
import com.vallemex.app.BuildConfig
import com.vallemex.app.ai.DeepSeekService
import com.vallemex.app.ai.Prompts
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SolverEngineTest : AppTestBase() {
    private val c get() = app.container

    private fun ready(model: String = "deepseek-flash") {
        val models = runBlocking { DeepSeekService.fetchModels(KEY) }
        // activeModel is set after withModels, so the given model wins whatever withModels picks.
        c.settingsStore.update { it.copy(apiKey = KEY).withModels(models).copy(activeModel = model) }
    }

    private fun newSession(text: String = "", images: List<String> = emptyList()) =
        Session(questionText = text, images = images).also { c.sessionStore.upsert(it, immediate = true) }.id

    private fun session(id: String) = c.sessionStore.get(id)!!
    private fun awaitStatus(id: String, status: SessionStatus): Session {
        // ERROR also ends the wait, so a failed run does not sit out the whole timeout.
        waitUntil("$status") { session(id).status in listOf(status, SessionStatus.ERROR) }
        return session(id).also { assertEquals(it.errorMessage, status, it.status) }
    }

    private fun png() = File(app.cacheDir, "q.png").apply {
        outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    private fun JsonObject.isAnalysis() = this["system"]!!.jsonPrimitive.content.startsWith(Prompts.ANALYZE_SYSTEM)

    @Test
    fun oneItemIsSolvedAndBalanceRefreshed() {
        ready()
        val id = newSession("1. 计算 12+30")
        c.engine.startAnalyze(id)
        val s = awaitStatus(id, SessionStatus.DONE)
        assertTrue(s.answer, "### 第1题" in s.answer && "12 + 30 = 42" in s.answer)
        assertTrue(s.title.isNotBlank() && s.thinking.isNotBlank())
        // One detected item means one analysis, then one solve, with no choice step.
        assertEquals(listOf(true, false), stub.messages.map { it.isAnalysis() })
        // The refresh comes after DONE, so it is awaited; the total then falls below the 110.00
        // the balance fetch reported.
        waitUntil("balance refresh") { c.settingsStore.settings.value.balance.updatedAt > 0 }
        assertTrue(c.settingsStore.settings.value.balance.total.toDouble() < 110.0)
    }

    @Test
    fun severalItemsWaitForChoiceThenOnlyTheChosenIsSolved() {
        ready()
        // Two numbered items stop the engine at WAITING_CHOICE.
        val id = newSession("1. 计算 12+30\n2. 计算 **7 * 6**")
        c.engine.startAnalyze(id)
        val waiting = awaitStatus(id, SessionStatus.WAITING_CHOICE)
        assertEquals(listOf("计算 12+30", "计算 **7 * 6**"), waiting.detected.map { it.text })
        // Bold markers leave the title and the choice sheet; the multiplication sign stays.
        assertEquals(listOf("计算 12+30", "计算 7 * 6"), waiting.detected.map { it.summary })
        assertEquals("1. 计算 12+30 2. 计算 7 * 6", waiting.title)
        assertEquals(1, stub.messages.size)

        // Picking again while the first pick is still solving: the old job must not mark the new run cancelled.
        stub.replyDelayMs = 500
        // Items are chosen by 1-based number; the 500 ms delay keeps this run in flight when the
        // next pick starts.
        c.engine.chooseAndSolve(id, listOf(1))
        waitUntil("the first solve request") { stub.messages.size == 2 }
        // The second reply takes 1500 ms, so the first job ends while the new run is still
        // solving.
        stub.replyDelayMs = 1500
        c.engine.chooseAndSolve(id, listOf(2))
        // Waits for any non-SOLVING status, so a CANCELLED left by the old job fails the assert
        // below.
        waitUntil("the new run ends") { session(id).status != SessionStatus.SOLVING }
        val s = session(id).also { assertEquals(SessionStatus.DONE, it.status) }
        assertTrue(s.answer, "### 第2题" in s.answer && "7 \\times 6 = 42" in s.answer)
        assertFalse(s.answer, "第1题" in s.answer) // the unchosen item is not answered
    }

    @Test
    fun imageIsSentAndFigureCropStored() {
        ready()
        // importPath gives null when it decodes nothing; the path it returns is what the session
        // stores.
        val path = checkNotNull(c.imageStore.importPath(png(), 1568)) { "importPath decoded nothing" }
        val id = newSession(images = listOf(path))
        c.engine.startAnalyze(id)
        val s = awaitStatus(id, SessionStatus.DONE)

        val parts = stub.messages.first()["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonArray.map { it.jsonObject }
        val image = parts.single { it["type"]!!.jsonPrimitive.content == "image" }["source"]!!.jsonObject
        assertTrue(image["data"]!!.jsonPrimitive.content.startsWith("/9j/")) // base64 of a JPEG header

        val crop = File(s.crops.single().path) // the stand-in boxes 0.1..0.9 of each image
        val cut = BitmapFactory.decodeFile(crop.path)
        // 200×100 cut from 0.1 to 0.9 on each side: 0.8×200 = 160 wide by 0.8×100 = 80 high.
        assertEquals(160 to 80, cut.width to cut.height)
    }

    @Test
    fun refusalsSendNoRequest() {
        // The session is read without waiting, so each refusal must set ERROR before startAnalyze
        // returns.
        fun refusal(id: String) = session(id.also { c.engine.startAnalyze(it) }).also { assertEquals(SessionStatus.ERROR, it.status) }.errorMessage
        assertEquals("请先输入题目或添加图片。", refusal(newSession("  ")))
        // No key is stored yet, since ready has not run.
        assertTrue(refusal(newSession("1. 计算 1+1")).contains("API Key"))
        ready("deepseek-v4-pro")
        assertTrue(refusal(newSession(images = listOf(png()))).contains("不支持图片输入"))
        // None of the three refusals reached the stub.
        assertTrue(stub.messages.isEmpty())
    }

    @Test
    fun cancelWhileAnalysingStaysCancelled() {
        ready()
        val id = newSession("1. 计算 12+30")
        c.engine.startAnalyze(id)
        assertEquals(SessionStatus.ANALYZING, session(id).status)
        c.engine.cancel(id)
        assertEquals(SessionStatus.CANCELLED, session(id).status)
        Thread.sleep(800) // the cancelled job must not write its result afterwards
        assertEquals(SessionStatus.CANCELLED to "", session(id).let { it.status to it.answer })
    }

    @Test
    fun retryReanalysesOrResolves() {
        ready()
        val id = newSession("1. 计算 12+30")
        c.engine.retry(id) // nothing detected yet: analyses, then solves the single item
        awaitStatus(id, SessionStatus.DONE)
        assertEquals(listOf(true, false), stub.messages.map { it.isAnalysis() })

        // With an item already detected, retry skips analysis and is SOLVING at once.
        c.engine.retry(id)
        assertEquals(SessionStatus.SOLVING, session(id).status)
        assertTrue("12 + 30 = 42" in awaitStatus(id, SessionStatus.DONE).answer)
        assertEquals(listOf(true, false, false), stub.messages.map { it.isAnalysis() })
    }

    @Test
    fun sessionsAndSettingsReloadFromDisk() {
        ready()
        val id = newSession("1. 计算 12+30")
        c.sessionStore.update(id) { it.copy(answer = "答案") } // debounced write
        val file = File(app.filesDir, "sessions/$id.json")
        // Polls the file itself, since the write happens after a delay.
        waitUntil("debounced write") { file.isFile && "答案" in file.readText() }

        // A fresh store on the same directory loads in the background, so get is null until the
        // load ends.
        val sessions = SessionStore(File(app.filesDir, "sessions"))
        waitUntil("background load") { sessions.get(id) != null }
        assertEquals("1. 计算 12+30" to "答案", sessions.get(id)!!.let { it.questionText to it.answer })

        // Read right after construction, so settings are loaded before the constructor returns;
        // the 2 models come from ready.
        val settings = SettingsStore(File(app.filesDir, "config/settings.json")).settings.value
        assertEquals(Triple(KEY, "deepseek-flash", 2), Triple(settings.apiKey, settings.activeModel, settings.models.size))
    }

    @Test
    fun updateCheckAgainstBuiltVersion() = runBlocking {
        assertTrue(UpdateChecker.check().isFailure) // nothing served: 404
        stub.serveUpdate(BuildConfig.VERSION_CODE + 1, "9.9.9")
        // A version code one above the built one counts as newer.
        assertTrue(UpdateChecker.check().getOrThrow().let { it.versionName == "9.9.9" && UpdateChecker.isNewer(it) })
        stub.serveUpdate(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        // An equal version code is not newer.
        assertFalse(UpdateChecker.isNewer(UpdateChecker.check().getOrThrow()))
    }

    @Test
    fun stoppingLiveCaptureEndsWatching() {
        val stopped = listOf("答案", "").map { answer ->
            Session(status = SessionStatus.LIVE_WATCHING, liveMode = true, answer = answer)
                .also { c.sessionStore.upsert(it); c.liveCapture.stop(it.id) }.let { session(it.id) }
        }
        // An answer makes the stop DONE, no answer makes it CANCELLED, and liveMode is cleared
        // either way.
        assertEquals(listOf(SessionStatus.DONE to false, SessionStatus.CANCELLED to false), stopped.map { it.status to it.liveMode })
    }
}
