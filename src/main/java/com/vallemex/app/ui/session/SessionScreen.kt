/*
 * Shows one solving session, looked up by id in the session store, with controls to act on it. The
 * top bar copies the detected question list or the answer, retries, and deletes. The floating
 * button either stops live capture or opens the question picker. A bottom sheet picks which
 * detected questions to solve. Sessions and settings are collected as lifecycle-aware state, so
 * every store emission recomposes the screen. Actions go to container.engine or
 * container.liveCapture, and this screen keeps only local flags for the sheet, the delete dialog
 * and the image viewer.
 */
package com.vallemex.app.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.Session
import com.vallemex.app.data.SessionStatus
import com.vallemex.app.ui.components.EmptyState
import com.vallemex.app.ui.components.ImageViewer
import com.vallemex.app.ui.components.SessionPageView
import com.vallemex.app.ui.theme.isDarkTheme

/**
 * The session is re-resolved from the collected list on every recomposition, so status changes,
 * new answers and deletion show up immediately; onBack serves the back arrow, the empty state and
 * the post-delete navigation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionScreen(
    container: AppContainer,
    sessionId: String,
    onBack: () -> Unit,
    onSettings: () -> Unit
) {
    val sessions by container.sessionStore.sessions.collectAsStateWithLifecycle()
    val settings by container.settingsStore.settings.collectAsStateWithLifecycle()
    // Null when no session has this id, for example right after deletion; every later branch
    // checks for null before touching the session.
    val session = sessions.firstOrNull { it.id == sessionId }
    val dark = settings.themeMode.isDarkTheme()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    var viewerImage by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showChoiceSheet by remember { mutableStateOf(false) }
    // Held as a plain MutableState and read only inside the effect below; it records whether the
    // sheet was already auto-opened during the current stretch of WAITING_CHOICE.
    val pickerShown = remember { mutableStateOf(false) }

    // 多题模式下，进入「等待选题」状态时自动弹出「选题」面板（每次进入只触发一次）
    LaunchedEffect(session?.status, sessionId) {
        // Trace: status goes SOLVING to WAITING_CHOICE, the flag is false, so it becomes true and
        // the sheet opens. Dismissing the sheet does not change the status, so the effect is not
        // relaunched and the sheet stays closed. Once status leaves WAITING_CHOICE the flag
        // resets, and a later return opens the sheet again.
        if (session?.status == SessionStatus.WAITING_CHOICE && !pickerShown.value) {
            pickerShown.value = true
            showChoiceSheet = true
        } else if (session?.status != SessionStatus.WAITING_CHOICE) {
            pickerShown.value = false
        }
    }

    // Only ANALYZING and SOLVING count as busy; this disables retry and switches its content
    // description.
    val working = session?.status == SessionStatus.ANALYZING ||
        session?.status == SessionStatus.SOLVING

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Falls back to a fixed label while the session is missing.
                        Text(
                            session?.title ?: "解题",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The subtitle row is omitted entirely when the session is null; when all
                        // its fields are blank it renders an empty string.
                        session?.let {
                            Text(
                                subtitleFor(it),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                },
                actions = {
                    session?.let { s ->
                        s.detected.takeIf { it.isNotEmpty() }?.let { detected ->
                            IconButton(onClick = {
                                copyText(context, clipboard, buildQuestionListText(detected))
                            }) {
                                Icon(Icons.Default.ContentCopy, contentDescription = "复制题目列表")
                            }
                        }
                        // A blank answer hides this button. Both copy buttons share the same icon
                        // and differ only in content description.
                        s.answer.takeIf { it.isNotBlank() }?.let {
                            IconButton(onClick = { copyText(context, clipboard, it) }) {
                                Icon(Icons.Default.ContentCopy, contentDescription = "复制解答")
                            }
                        }
                    }
                    if (session != null) {
                        // Retry is disabled while working so a second run cannot be started on a
                        // session that is still analyzing or solving.
                        IconButton(
                            enabled = !working,
                            onClick = { container.engine.retry(session.id) }
                        ) {
                            Icon(
                                Icons.Default.Refresh,
                                contentDescription = if (working) "解题中" else "重新解题"
                            )
                        }
                    }
                    IconButton(
                        enabled = session != null,
                        onClick = { confirmDelete = true }
                    ) {
                        // Delete only opens the confirmation dialog; nothing is removed until the
                        // dialog's confirm button is pressed.
                        Icon(Icons.Default.Delete, contentDescription = "删除")
                    }
                }
            )
        },
        floatingActionButton = {
            // 多题时：「选题解答」；单题实时截屏：「停止检测」
            session
                ?.takeIf { it.liveMode && it.status == SessionStatus.LIVE_WATCHING }
                ?.let { live ->
                    ExtendedFloatingActionButton(
                        onClick = { container.liveCapture.stop(live.id) },
                        icon = { Icon(Icons.Default.Stop, contentDescription = null) },
                        text = { Text("停止检测") }
                    )
                }
                ?: session
                    ?.takeIf { it.detected.isNotEmpty() }
                    ?.let {
                        // Reached through the elvis only when the live-stop branch yields null,
                        // that is, when the session is not both liveMode and LIVE_WATCHING. The
                        // let returns Unit, which is non-null, so once the stop button is shown
                        // this branch is skipped. It needs at least one detected question.
                        ExtendedFloatingActionButton(
                            onClick = { showChoiceSheet = true },
                            icon = { Icon(Icons.Default.Quiz, contentDescription = null) },
                            text = { Text("选题解答") }
                        )
                    }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Covers a session deleted elsewhere as well as an unknown id.
            if (session == null) {
                EmptyState(
                    title = "题目已被删除",
                    message = "这条记录不存在了，返回首页看看其他题目。",
                    actionLabel = "返回",
                    onAction = onBack
                )
            } else {
                // Image taps store the tapped value in viewerImage, which brings up the
                // ImageViewer overlay at the end of this function.
                SessionPageView(
                    session = session,
                    darkTheme = dark,
                    showThinking = settings.showThinking,
                    modifier = Modifier.fillMaxSize(),
                    onImageClick = { viewerImage = it }
                )
            }
        }
    }

    // 多题选择：复选框可多选，确认后解答所选题目
    if (showChoiceSheet && session != null && session.detected.isNotEmpty()) {
        // Shown only while the flag is set and there are detected questions. onChoose closes the
        // sheet before handing the sorted indices to chooseAndSolve.
        QuestionChoiceSheet(
            session = session,
            onDismiss = { showChoiceSheet = false },
            onChoose = { indices ->
                showChoiceSheet = false
                container.engine.chooseAndSolve(session.id, indices)
            }
        )
    }

    // Confirming closes the dialog, asks the engine to delete, then navigates back. Without onBack
    // the lookup would turn null and the empty state would appear instead.
    if (confirmDelete && session != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    container.engine.deleteSession(session.id)
                    onBack()
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("取消") }
            },
            title = { Text("删除该题目？") },
            text = { Text("题目与解答都会从本机移除，无法恢复。") }
        )
    }

    // Setting viewerImage to null on dismiss removes the overlay.
    viewerImage?.let { path ->
        ImageViewer(path = path, onDismiss = { viewerImage = null })
    }
}

/**
 * Builds a " · "-joined subtitle from the non-blank provider, model and effort. For example
 * provider "A", model "B" and a blank effort give "A · B".
 */
private fun subtitleFor(session: Session): String {
    val parts = buildList {
        if (session.provider.isNotBlank()) add(session.provider)
        if (session.model.isNotBlank()) add(session.model)
        if (session.effort.isNotBlank()) add(session.effort)
        // isEmpty here refers to the list being built, so subject appears only when provider,
        // model and effort are all blank; if subject is blank too, the result is "".
        if (isEmpty() && session.subject.isNotBlank()) add(session.subject)
    }
    return parts.joinToString(" · ")
}

/**
 * 多题选择面板：列出识别出的全部题，默认选中第一题，可勾选多道。
 * 点「确定」后解答勾选的题目。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuestionChoiceSheet(
    session: Session,
    onDismiss: () -> Unit,
    onChoose: (List<Int>) -> Unit
) {
    // Indices of every detected question, used for the "selected / total" count and for
    // select-all.
    val all = session.detected.map { it.index }
    // Keyed by session.id, so switching sessions resets the selection. It starts with the first
    // detected index; the fallback of 1 applies only when nothing is detected, a case the caller
    // does not show.
    var selected by remember(session.id) {
        mutableStateOf(setOf(session.detected.firstOrNull()?.index ?: 1))
    }
    // Replaces the immutable set instead of mutating it, so the state write triggers
    // recomposition.
    fun toggle(i: Int) { selected = if (i in selected) selected - i else selected + i }

    // skipPartiallyExpanded makes the sheet open straight to its full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .navigationBarsPadding()
                .padding(bottom = 20.dp)
        ) {
            Text(
                "检测到 ${session.detected.size} 道题目",
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "勾选要回答的题目，可同时选择多道。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(12.dp))
            // The list is capped at 360dp and scrolls internally, so a long list cannot push the
            // confirm button off-screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                session.detected.forEach { q ->
                    val checked = q.index in selected
                    // The whole card is the click target. Paired with onCheckedChange = null on
                    // the Checkbox, a tap toggles exactly once.
                    Surface(
                        onClick = { toggle(q.index) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = if (checked)
                            MaterialTheme.colorScheme.primaryContainer
                        else
                            MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.Top) {
                                Checkbox(
                                    checked = checked,
                                    onCheckedChange = null
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "第 ${q.index} 题",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        q.summary,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "已选 ${selected.size} / ${all.size} 题",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Compares sizes. Selected holds only indices taken from detected questions, so
                // equal sizes mean everything is checked and the button clears the set; otherwise
                // it selects all. The label follows the same test.
                TextButton(onClick = {
                    selected = if (selected.size == all.size) emptySet() else all.toSet()
                }) { Text(if (selected.size == all.size) "全不选" else "全选") }
            }
            Spacer(Modifier.height(4.dp))
            // Passes the indices in ascending order, for example a selection {3, 1} becomes [1,
            // 3]. The button is disabled when nothing is selected, and its label shows the count
            // only when more than one question is chosen.
            Button(
                onClick = { onChoose(selected.sorted()) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = selected.isNotEmpty()
            ) { Text(if (selected.size <= 1) "开始解题" else "确定（${selected.size} 题）") }
        }
    }
}
