/*
 * These tests drive the app through its visible labels from a normal launch against the local stub
 * server, then check the session store, the clipboard and the answer page's WebView. start() must
 * run first in each test: it writes settings with a key and an image-capable active model,
 * launches, and fills the shared activity and controller fields. webView() and bridge() stand in
 * for the page, since Robolectric runs no JavaScript: the test finds the WebView and calls its
 * registered bridge object by reflection. The four tests cover two typed questions, camera and
 * gallery images across a screen recreation, an empty submit, and the actions on a finished
 * session.
 */
package com.vallemex.app.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.vallemex.app.AppTestBase
import com.vallemex.app.data.DetectedQuestion
import com.vallemex.app.data.Session
import com.vallemex.app.data.SessionStatus
import com.vallemex.app.ui.session.buildQuestionListText
import java.io.File
import java.io.FileInputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Asking a question and reading its answer, from the app's own start against the stand-in. */
class AskAndSessionTest : AppTestBase() {
    /**
     * Replaced after controller.recreate(), so later shadowOf(activity) calls reach the new screen
     * and not the destroyed one.
     */
    private lateinit var activity: Activity
    private lateinit var controller: ActivityController<Activity>
    /**
     * A getter, so each use reads the container's current session store.
     */
    private val store get() = app.container.sessionStore

    private fun start() {
        // The active model is marked supportsImage, which the image test needs; the stub's
        // "deepseek-flash" also accepts image parts, so no 422 comes back.
        writeSettings("""{"apiKey":"$KEY","activeModel":"deepseek-flash","models":[{"id":"deepseek-flash","supportsImage":true}]}""")
        controller = launch()
        activity = controller.get()
        // Every test begins from the home screen, whose "新题目" label appears once setup is skipped.
        waitFor("新题目")
    }

    /**
     * Depth-first search of the view tree that returns the first WebView met, or null when the
     * tree holds none.
     */
    private fun webView(v: View = activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** The page calls its bridge; no JavaScript runs under Robolectric, so the test does. */
    private fun bridge(method: String, vararg args: String) {
        // ShadowWebView keeps the objects given to addJavascriptInterface, so this fetches the
        // same instance the page would call.
        val bridge = shadowOf(webView()!!).getJavascriptInterface("AndroidBridge")
        // The method is matched by name alone and every argument is passed as a String;
        // isAccessible lets invoke reach a public method even when its declaring class is not
        // public.
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
        idle()
    }

    /**
     * Returns the content parts of the first message in a request body; the !! calls throw when
     * the body has no messages or content.
     */
    private fun userParts(body: JsonObject) =
        body["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun typedQuestionWithTwoItemsIsChosenAndSolvedOnThePage() {
        start()
        click("新题目")
        // Two numbered lines, which the stub's analysis splits into two questions, so the session
        // stops at WAITING_CHOICE.
        type("1. 计算 12+30\n2. 计算 7*6")
        click("提交")
        waitFor("检测到 2 道题目")
        val id = store.sessions.value.single().id
        assertEquals(SessionStatus.WAITING_CHOICE, store.get(id)!!.status)
        click("开始解题")
        waitUntil("the answer") { store.get(id)!!.status == SessionStatus.DONE }
        val web = webView()!!
        assertEquals("file:///android_asset/render/index.html", shadowOf(web).lastLoadedUrl)
        // Stands in for the page's ready signal; only after it does the app push the answer
        // through evaluateJavascript.
        bridge("onReady")
        waitUntil("the page gets the answer") { shadowOf(web).lastEvaluatedJavascript?.contains("第1题") == true }
        assertTrue(store.get(id)!!.answer.contains("第1题"))
        // The stub answers only the "第N题" lines it is asked about, so a missing 第2题 shows that
        // only the first question was sent to be solved.
        assertTrue(!store.get(id)!!.answer.contains("第2题"))
    }

    @Test
    fun cameraAndGalleryImagesAreSentForAnalysis() {
        start()
        // A 240×160 white PNG, copied below into the camera's output file and also served for the
        // gallery URI.
        val file = File(app.cacheDir, "photo.png")
        Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            .compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        val uri = Uri.parse("content://media/external/images/1")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        click("新题目")
        click("添加图片")
        click("拍照")
        // The screen is recreated (a rotation) while the camera app is open; the photo still lands.
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The capture file's name is taken from the EXTRA_OUTPUT URI, and the test writes the
        // photo there as a camera app would.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val capture = File(app.cacheDir, "captures/${output.lastPathSegment}").also { file.copyTo(it) }
        activity = controller.recreate().get()
        // The result reaches the recreated activity with null data, so the app must find the photo
        // by the output it chose before recreation.
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null)
        // The capture file must be gone by the time the thumbnail shows, so the app moves or
        // deletes it after reading.
        waitUntil("the photo") { has("继续添加") && !capture.exists() }
        click("继续添加")
        click("相册")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The returned Intent carries the URI registered above, so reading it yields the same PNG
        // bytes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil("the thumbnail") { has("题目图片") && has("继续添加") }
        click("提交")
        waitUntil("the analysis") { store.sessions.value.singleOrNull()?.status == SessionStatus.DONE }
        // The first recorded request is the analysis step, since the solve step comes after it.
        val analysis = stub.messages.first()
        assertTrue(userParts(analysis).any { it["type"]!!.jsonPrimitive.content == "image" })
        // One photo from the camera and one from the gallery.
        assertEquals(2, store.sessions.value.single().images.size)
    }

    @Test
    fun emptyQuestionCannotBeSubmitted() {
        start()
        click("新题目")
        click("提交")
        // The compose page's subtitle is still shown, so an empty submit neither leaves the page
        // nor creates a session.
        assertTrue(has("文字、拍照或相册 · 多题自动拆分"))
        assertTrue(store.sessions.value.isEmpty())
    }

    @Test
    fun sessionPageRetriesCopiesViewsImagesAndDeletes() {
        start()
        val image = File(app.filesDir, "q.png")
        Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        val detected = listOf(DetectedQuestion(1, "计算 2+3"))
        // Written with immediate = true, so the home list shows the seeded session without waiting
        // on a delayed save.
        store.upsert(
            Session(
                id = "s", title = "计算 2+3", questionText = "计算 2+3", status = SessionStatus.DONE,
                detected = detected, selectedIndexes = listOf(1), answer = "旧答案", images = listOf(image.path),
            ),
            immediate = true,
        )
        waitFor("计算 2+3")
        click("计算 2+3")
        waitFor("复制解答")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        click("复制题目列表")
        assertEquals(buildQuestionListText(detected), clipboard.primaryClip!!.getItemAt(0).text.toString())
        click("复制解答")
        assertEquals("旧答案", clipboard.primaryClip!!.getItemAt(0).text.toString())
        click("重新解题")
        waitUntil("the new answer") { store.get("s")!!.let { it.status == SessionStatus.DONE && it.answer.contains("第1题") } }
        // Exactly one request proves a retry goes straight to solving and does not analyse again.
        assertEquals(1, stub.messages.size)
        // The page would call openImage with a file URL, and this opens the image viewer titled
        // "查看图片".
        bridge("openImage", "file://" + image.path)
        waitFor("查看图片")
        click("关闭")
        click("删除")
        waitFor("删除该题目？")
        // The first "删除" opens the confirm dialog; this second one, inside the dialog, confirms.
        click("删除")
        waitUntil("the session is gone") { store.get("s") == null && has("新题目") }
    }
}
