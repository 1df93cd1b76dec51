/*
 * Shows one floating action button picked by the session's status: while waiting for a choice it
 * sets the caller's showChoice flag to true, and after an error it asks the container's engine to
 * start analysis for this session again. A null session or any other status shows nothing.
 */
package com.vallemex.app.ui.session

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.Session
import com.vallemex.app.data.SessionStatus

/**
 * The caller owns showChoice; this code only sets it to true and never resets it.
 */
@Composable
fun SessionStatusActions(session: Session?, container: AppContainer, showChoice: MutableState<Boolean>) {
    if (session != null) {
        when (session.status) {
            SessionStatus.WAITING_CHOICE -> {
                ExtendedFloatingActionButton(
                    onClick = { showChoice.value = true },
                    text = { Text("选择题型") },
                    icon = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) },
                )
            }
            SessionStatus.ERROR -> {
                // The click handler uses the session id captured when this composition ran.
                ExtendedFloatingActionButton(
                    onClick = { container.engine.startAnalyze(session.id) },
                    text = { Text("重试分析") },
                    icon = { Icon(Icons.Default.Refresh, contentDescription = null) },
                )
            }
            else -> {}
        }
    }
}
