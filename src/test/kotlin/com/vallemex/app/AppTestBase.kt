/*
 * Gives each Robolectric test a fresh DeepSeekStub, a launched activity and helpers that read and
 * act on the Compose semantics tree. Every ViewRootForTest created during the test is collected
 * through onViewCreatedCallback, and nodes() walks the unmerged semantics of the roots still
 * attached, so content in other windows, such as popups, is searched too. click and type invoke
 * semantics actions directly. Then idle advances the fake clock one frame and drains the main
 * looper. waitUntil repeats idle with short real sleeps until its condition holds.
 */
package com.vallemex.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import stubs.DeepSeekStub

/** Starts the DeepSeek stand-in, points the app at it and drives Compose through semantics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    /**
     * Compose roots in creation order, filled by the hook set in startStub.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    protected lateinit var stub: DeepSeekStub
    protected val app: App get() = RuntimeEnvironment.getApplication() as App

    /**
     * Set by launch; null when a test never launches, which the ?. chain in stopStub tolerates.
     */
    private var activity: ActivityController<Activity>? = null

    @Before
    fun startStub() {
        // A coroutine of the previous test's screen that resumed after Robolectric cleared the
        // looper leaves Compose's shared main dispatcher waiting for a callback that never comes.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        // Reads a private dispatcher field by reflection; if the field name is absent this throws
        // and fails setup.
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
        (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
        // Registered before launch so every later root, those in other windows included, lands in
        // roots.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        stub = DeepSeekStub(KEY).start().pointAppHere()
    }

    @After
    fun stopStub() {
        activity?.pause()?.stop()?.destroy()
        // Ten idles with 20 ms real sleeps, about 200 ms in all, let work from the destroyed
        // screen run out before the hook is cleared and the stub closed.
        repeat(10) { idle(); Thread.sleep(20) }
        ViewRootForTest.onViewCreatedCallback = null
        stub.close()
    }

    /** Writes config/settings.json before the app's container first reads it. */
    protected fun writeSettings(json: String = """{"apiKey":"$KEY","activeModel":"deepseek-flash"}""") {
        // Any string is written exactly as given, without validation.
        File(app.filesDir, "config/settings.json").apply { parentFile!!.mkdirs(); writeText(json) }
    }

    /** Launches the manifest's launcher activity, as the host does. */
    @Suppress("UNCHECKED_CAST")
    protected fun launch(): ActivityController<Activity> {
        // The !! fails the test if the package declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().also { activity = it; idle() }
    }

    /** One frame's time; bounded, since an open popup asks for a new frame on every frame. */
    protected fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        // Fake time only; 16 ms makes one frame's scheduled callbacks due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        var tasks = 0
        while (!looper.isIdle && tasks++ < 500) looper.runOneTask()
    }

    /**
     * Depth-first, each parent before its children.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    protected fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    protected fun allTexts() = nodes().flatMap { texts(it) }
    /**
     * Substring match, so a part of a longer text counts as present.
     */
    protected fun has(text: String) = allTexts().any { text in it }
    /**
     * lastOrNull prefers descendants over ancestors and later roots over earlier ones, so a node
     * in a popup wins over a matching node on the screen behind it.
     */
    protected fun node(text: String) = nodes().lastOrNull { n -> texts(n).any { text in it } }
        ?: error("no node '$text' in ${allTexts()}")

    /** Clicks the node showing [text], or its nearest clickable ancestor. */
    protected fun click(text: String) {
        var n: SemanticsNode? = node(text)
        // Text often sits inside the clickable row or button, so parents are climbed until one has
        // OnClick.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n ?: error("'$text' is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th text field on screen. */
    protected fun type(value: String, index: Int = 0) {
        // Counts fields across all attached windows in nodes() order; an index past the last field
        // throws.
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    protected fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            // Checked right after idle, so cond sees the latest frame.
            if (cond()) return
            Thread.sleep(25)
        }
        // Lists every visible text to show where the screen stopped.
        error("timed out waiting for $what; screen: ${allTexts()}")
    }

    protected fun waitFor(text: String) = waitUntil("'$text'") { has(text) }

    companion object {
        /**
         * The key the stub is built with; DeepSeekApiTest shows any other key getting 401.
         */
        const val KEY = "sk-test-0123456789"
    }
}
