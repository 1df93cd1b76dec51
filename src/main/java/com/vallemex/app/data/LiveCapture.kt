/*
 * Ends live screen watching for a session. liveMode is always cleared. A session still in
 * LIVE_WATCHING becomes DONE if it holds an answer and CANCELLED otherwise; any other status is
 * left as it is.
 */
package com.vallemex.app.data

/** 实时截屏检测的会话控制：停止后会话退出 LIVE_WATCHING。 */
class LiveCapture(private val sessionStore: SessionStore) {
    fun stop(sessionId: String) {
        sessionStore.update(sessionId, true) { s ->
            if (s.status != SessionStatus.LIVE_WATCHING) s.copy(liveMode = false)
            else s.copy(
                liveMode = false,
                status = if (s.answer.isNotBlank()) SessionStatus.DONE else SessionStatus.CANCELLED,
            )
        }
    }
}
