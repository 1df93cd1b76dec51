package com.vallemex.app.util

import com.vallemex.app.data.Session
import com.vallemex.app.data.SessionStatus
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * What the answer page (assets/render/index.html) shows for a session: the JSON for
 * window.setPage, the key that says when the page must be rebuilt, and the status line parts
 * that window.setAnswer receives.
 */
object PageSpec {

    /**
     * Changes whenever the page has to be rebuilt: session id, title, subject, restatement,
     * detected questions, images, crops, selected indexes or [showThinking]. Answer, thinking,
     * status and error are left out, since those go through window.setAnswer.
     */
    fun pageKey(session: Session, showThinking: Boolean): String = buildString {
        // Each part is written with its length, so no two different sessions give the same key.
        fun part(value: String) {
            append(value.length).append(':').append(value).append('|')
        }
        part(session.id)
        part(session.title)
        part(session.subject)
        part(session.restatement)
        append('Q').append(session.detected.size).append('|')
        session.detected.forEach {
            part(it.index.toString())
            part(it.text)
        }
        append('I').append(session.images.size).append('|')
        session.images.forEach { part(it) }
        append('C').append(session.crops.size).append('|')
        session.crops.forEach {
            part(it.path)
            part(it.caption)
        }
        part(session.selectedIndexes.joinToString(","))
        append(if (showThinking) 'T' else 'F')
    }

    /** The JSON text the page's window.setPage(jsonString) reads. */
    fun build(session: Session, showThinking: Boolean): String = buildJsonObject {
        put("title", session.title)
        put("subject", session.subject)
        put("restatement", session.restatement)
        putJsonArray("questions") {
            session.detected.forEach { q ->
                addJsonObject {
                    put("index", q.index)
                    put("text", q.text)
                }
            }
        }
        putJsonArray("selected") { session.selectedIndexes.forEach { add(it) } }
        putJsonArray("images") { session.images.forEach { add(fileUrl(it)) } }
        putJsonArray("crops") {
            session.crops.forEach { crop ->
                addJsonObject {
                    put("src", fileUrl(crop.path))
                    put("caption", crop.caption)
                }
            }
        }
        put("answer", session.answer)
        // Hidden thinking is sent as empty, matching what SessionPageView pushes later.
        put("thinking", if (showThinking) session.thinking else "")
        put("showThinking", showThinking)
        put("status", statusText(session))
        put("kind", statusKind(session))
        put("meta", meta(session))
        put("error", session.errorMessage)
    }.toString()

    /** The Chinese status line for the session's status. */
    fun statusText(session: Session): String = when (session.status) {
        SessionStatus.DRAFT -> "草稿"
        SessionStatus.ANALYZING -> "正在识别题目…"
        SessionStatus.WAITING_CHOICE -> "识别到 ${session.detected.size} 道题，请选择要解答的题目"
        SessionStatus.SOLVING -> "正在解答…"
        SessionStatus.DONE -> "解答完成"
        SessionStatus.ERROR -> "出错了"
        SessionStatus.CANCELLED -> "已取消"
        SessionStatus.LIVE_WATCHING -> "实时检测中…"
    }

    /** The status line's style on the page: working, waiting, done, error or idle. */
    fun statusKind(session: Session): String = when (session.status) {
        SessionStatus.ANALYZING, SessionStatus.SOLVING, SessionStatus.LIVE_WATCHING -> "working"
        SessionStatus.WAITING_CHOICE -> "waiting"
        SessionStatus.DONE -> "done"
        SessionStatus.ERROR -> "error"
        SessionStatus.DRAFT, SessionStatus.CANCELLED -> "idle"
    }

    /** "provider · model · effort · subject", blank parts left out. */
    fun meta(session: Session): String =
        listOf(session.provider, session.model, session.effort, session.subject)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

    private fun fileUrl(path: String): String = "file://$path"
}
