/*
 * Checks which screen launch shows first: the setup screen when no settings file exists, and the
 * empty home screen once writeSettings has stored a key.
 */
package com.vallemex.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTestBase() {
    @Test
    fun withoutKeyTheSetupScreenOpens() {
        launch()
        waitFor("欢迎使用 AI 搜题")
        assertFalse(has("新题目"))
    }

    @Test
    fun withKeyInSettingsFileHomeOpens() {
        writeSettings()
        launch()
        waitFor("新题目")
        assertTrue(has("还没有题目"))
        assertFalse(has("欢迎使用 AI 搜题"))
    }
}
