/*
 * Text helpers for the session screen: one copies a string to the clipboard and shows a short
 * toast, the other joins detected questions into numbered paragraphs separated by blank lines.
 */
package com.vallemex.app.ui.session

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.vallemex.app.data.DetectedQuestion

/** 复制到剪贴板并提示。 */
fun copyText(context: Context, clipboard: ClipboardManager, text: String) {
    clipboard.setText(AnnotatedString(text))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

/** 题目列表文字：每题一段「第N题：题干」。 */
fun buildQuestionListText(detected: List<DetectedQuestion>): String =
    detected.joinToString("\n\n") { "第${it.index}题：${it.text.trim()}" }
