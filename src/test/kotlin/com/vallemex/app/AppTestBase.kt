package com.vallemex.app

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.DeepSeekStub

/** Starts the DeepSeek stand-in, points the app at it and drives Compose through semantics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    private val roots = mutableListOf<ViewRootForTest>()
    protected lateinit var stub: DeepSeekStub
    protected val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startStub() {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        stub = DeepSeekStub(KEY).start().pointAppHere()
    }

    @After
    fun stopStub() {
        ViewRootForTest.onViewCreatedCallback = null
        stub.close()
    }

    /** Writes config/settings.json before the app's container first reads it. */
    protected fun writeSettings(json: String = """{"apiKey":"$KEY","activeModel":"deepseek-flash"}""") {
        File(app.filesDir, "config/settings.json").apply { parentFile!!.mkdirs(); writeText(json) }
    }

    /** Launches the manifest's launcher activity, as the host does. */
    @Suppress("UNCHECKED_CAST")
    protected fun launch(): ActivityController<Activity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().also { idle() }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    protected fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    protected fun allTexts() = nodes().flatMap { texts(it) }
    protected fun has(text: String) = allTexts().any { text in it }
    protected fun node(text: String) = nodes().lastOrNull { n -> texts(n).any { text in it } }
        ?: error("no node '$text' in ${allTexts()}")

    /** Clicks the node showing [text], or its nearest clickable ancestor. */
    protected fun click(text: String) {
        var n: SemanticsNode? = node(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n ?: error("'$text' is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th text field on screen. */
    protected fun type(value: String, index: Int = 0) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    protected fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return
            Thread.sleep(25)
        }
        error("timed out waiting for $what; screen: ${allTexts()}")
    }

    protected fun waitFor(text: String) = waitUntil("'$text'") { has(text) }

    companion object {
        const val KEY = "sk-test-0123456789"
    }
}
