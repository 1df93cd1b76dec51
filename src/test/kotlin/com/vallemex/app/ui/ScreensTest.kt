/*
 * These tests drive setup, the home list, settings and the DeepSeek account page from a normal
 * launch against the local stub server. The settings getter reads the store's current value, so
 * each assertion sees what the screens just saved. launchWithKey() skips setup and waits for the
 * home screen. The expected texts ("HTTP 401", two models, ¥110.00) come from the stub: its Bearer
 * key check, its fixed model list and its starting balance.
 */
package com.vallemex.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.vallemex.app.AppTestBase
import com.vallemex.app.BuildConfig
import com.vallemex.app.data.Session
import com.vallemex.app.data.SessionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Setup, home, settings and the DeepSeek page, driven from the app's own start. */
class ScreensTest : AppTestBase() {
    private val settings get() = app.container.settingsStore.settings.value

    private fun launchWithKey() {
        writeSettings()
        launch()
        waitFor("新题目")
    }

    @Test
    fun setupRejectsAWrongKeyAndSavesTheRightOne() {
        // No settings are written, so the app opens on setup; any key but KEY fails the stub's
        // Bearer check with 401.
        launch()
        type("sk-wrong")
        click("验证")
        waitFor("HTTP 401")
        type(KEY)
        click("验证")
        waitFor("验证成功 · 共 2 个模型")
        // 1,000 granted plus 10,000 topped-up cents in the stub, read at the CNY rate of 1.0,
        // gives 110.00.
        waitFor("余额 ¥110.00")
        click("开始使用")
        waitFor("新题目")
        assertEquals(KEY, settings.apiKey)
        assertEquals(listOf("deepseek-flash", "deepseek-v4-pro"), settings.models.map { it.id })
        assertEquals("110.00", settings.balance.total)
    }

    @Test
    fun homeListsOpensAndDeletesSessionsAndStartsANewQuestion() {
        writeSettings()
        val store = app.container.sessionStore
        store.upsert(Session(id = "a", title = "旧题目甲", status = SessionStatus.DONE, answer = "42"), immediate = true)
        launch()
        waitFor("旧题目甲")
        click("旧题目甲")
        waitFor("复制解答")
        click("返回")
        click("更多")
        click("删除")
        waitFor("删除该题目？")
        click("删除")
        waitUntil("the session is deleted") { store.get("a") == null && !has("旧题目甲") }
        assertTrue(has("还没有题目"))
        click("新题目")
        waitFor("文字、拍照或相册 · 多题自动拆分")
    }

    @Test
    fun homeShowsTheSetupCardWhileNotReady() {
        // A key with no model list or active model, so home shows the setup card and not the
        // question list.
        writeSettings("""{"apiKey":"$KEY"}""")
        launch()
        waitFor("还没有配置 DeepSeek")
        click("还没有配置 DeepSeek")
        waitFor("悬浮窗答题")
    }

    @Test
    fun settingsTogglesWriteShowThinkingAndStream() {
        launchWithKey()
        click("设置")
        click("展示思考过程")
        click("流式输出")
        // One click each leaves both off, so the test relies on both settings starting on.
        assertFalse(settings.showThinking)
        assertFalse(settings.stream)
    }

    @Test
    fun checkUpdateShowsTheDialogOnlyForANewerVersion() {
        launchWithKey()
        click("设置")
        // The same version code counts as up to date; the toast text hard-codes "1.2.2", so it
        // must match BuildConfig.VERSION_NAME.
        stub.serveUpdate(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        click("检查更新")
        waitUntil("the up-to-date toast") { ShadowToast.getTextOfLatestToast() == "已是最新版本 1.2.2" }
        assertFalse(has("发现新版本"))
        // A code one higher is enough for the update dialog, which also lists the served changelog
        // line.
        stub.serveUpdate(BuildConfig.VERSION_CODE + 1, "9.9.9", listOf("修复若干问题"))
        click("检查更新")
        waitFor("发现新版本 v9.9.9")
        assertTrue(has("修复若干问题"))
    }

    @Test
    fun deepSeekPageChangesKeyPicksModelAndChecksBalanceAndConnection() {
        launchWithKey()
        click("设置")
        click("账号、模型与余额")
        waitFor("测试连接")
        click("修改")
        type("sk-other")
        click("保存")
        waitFor("HTTP 401")
        type(KEY)
        click("保存")
        // The dialog stays open until the new key passes the /models check.
        waitUntil("the key dialog closes") { !has("保存前会用 /models 验证 Key。") }
        waitFor("共 2 个模型")
        click("DeepSeek V4 Pro")
        assertEquals("deepseek-v4-pro", settings.activeModel)
        click("刷新余额")
        waitFor("¥110.00")
        click("测试连接")
        waitFor("连接成功")
        assertNull(app.container.balance.error.value)
        // With the server closed, the model refresh fails to connect.
        stub.close() // a failed model refresh says why
        // The click action sits on the parent of the "刷新" text node, so the test calls that node's
        // OnClick directly.
        nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "刷新" } == true }
            .parent!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("Failed to connect")
        // A failed model refresh leaves the balance error empty.
        assertNull(app.container.balance.error.value)
    }
}
