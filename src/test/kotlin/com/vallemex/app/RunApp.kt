package com.vallemex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test

/**
 * The README's run command (not part of `mvn test`): Robolectric starts App and the manifest's
 * launcher activity against the DeepSeek stand-in, then writes a screenshot of the first screen.
 * -Drun.settings=FILE is copied to config/settings.json first; -Drun.screenshot=FILE names the PNG.
 */
class RunApp : AppTestBase() {
    @Test
    fun run() {
        System.getProperty("run.settings")?.let { writeSettings(File(it).readText()) }
        val activity = launch().get()
        waitUntil("the first screen") { has("欢迎使用 AI 搜题") || has("新题目") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("run.screenshot", "target/first-screen.png")).absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.err.println("RunApp: screenshot of ${activity.javaClass.simpleName} written to $out")
    }
}
