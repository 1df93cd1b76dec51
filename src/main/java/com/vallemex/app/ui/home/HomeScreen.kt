/*
 * Draws the home list: a header, a setup card while settings are not ready, and then either an
 * empty-state item or one item per stored session, with a floating button for a new question.
 * Sessions, settings and the floating service's running flag are collected as lifecycle-aware
 * state, so the list recomposes when any of them changes. Deleting takes two steps. deleteTarget
 * is handed to every session item, and while it holds a session a confirmation dialog is shown.
 * Only the confirm button calls the engine's deleteSession. The header, setup prompt and history
 * card composables follow the screen.
 */
package com.vallemex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.Session
import com.vallemex.app.overlay.FloatingService
import com.vallemex.app.ui.components.relativeTime
import com.vallemex.app.util.PageSpec

/** 首页：历史题目列表，新建题目，进入设置。 */
@Composable
fun HomeScreen(
    container: AppContainer,
    onOpenSession: (String) -> Unit,
    onNewQuestion: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val sessions by container.sessionStore.sessions.collectAsStateWithLifecycle()
    val settings by container.settingsStore.settings.collectAsStateWithLifecycle()
    // Kept as a State object rather than unwrapped with by, because the State itself is what gets
    // passed to the header item.
    val floatingRunning = FloatingService.running.collectAsStateWithLifecycle()
    // null means no dialog is shown. A session here means the delete confirmation is open for that
    // session. It lives in remember, so it survives recomposition but not a configuration change.
    val deleteTarget = remember { mutableStateOf<Session?>(null) }

    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onNewQuestion,
                icon = { Icon(Icons.Rounded.Add, contentDescription = null) },
                text = { Text("新题目") },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header is always the first item, whether or not there are sessions.
            item { HomeHeaderItem(floatingRunning, onOpenSettings)(this) }
            // While settings.ready is false, the setup card is inserted between the header and the
            // list.
            if (!settings.ready) item { SetupCardItem(onOpenSettings)(this) }
            // With no sessions, a single empty-state item takes the place of the whole history.
            if (sessions.isEmpty()) {
                item { EmptyStateItem(onNewQuestion)(this) }
            } else {
                // Captured once, so the count, the key and contentType lambdas and each item all
                // read the same list instance in this pass.
                val list = sessions
                // The key selector is the session id. Compose can then keep per-item state, such
                // as a card's open menu, attached to the right session when sessions are added or
                // removed.
                items(
                    count = list.size,
                    key = ItemsKeyLambda(list) { it.id },
                    contentType = ItemsContentTypeLambda(list, ItemsContentTypeNull),
                ) { index -> SessionItem(list, onOpenSession, deleteTarget)(this, index) }
            }
        }
    }

    // Both buttons and an outside dismiss clear deleteTarget. Confirm clears it before calling
    // deleteSession, so the dialog closes whatever the deletion does.
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除该题目？") },
            text = { Text("「${target.title}」与解答都会从本机移除，无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    container.engine.deleteSession(target.id)
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
        )
    }
}

/** 首页标题栏：悬浮球运行时显示标识，右侧进入设置。 */
@Composable
fun HomeHeader(floatingRunning: Boolean, onSettings: () -> Unit) {
    // The text column takes weight(1f), which pushes the settings button to the row's end.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("AI 搜题", style = MaterialTheme.typography.headlineSmall)
            // The subtitle switches both its text and its colour on floatingRunning. It uses the
            // primary colour while the service runs.
            Text(
                if (floatingRunning) "悬浮球运行中" else "拍照或输入题目，AI 复述后解答",
                style = MaterialTheme.typography.bodySmall,
                color = if (floatingRunning) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = onSettings) { Icon(Icons.Rounded.Settings, contentDescription = "设置") }
    }
}

/** 尚未完成配置时的提示卡片。 */
@Composable
fun SetupCard(onSettings: () -> Unit) {
    // The whole card is the tap target and leads to settings.
    Card(onClick = onSettings, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("还没有配置 DeepSeek", style = MaterialTheme.typography.titleMedium)
            Text("填写 API Key 并选择模型后即可开始搜题，点此前往设置。", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** 历史题目卡片：点击打开，菜单里删除。 */
@Composable
fun SessionCard(session: Session, onClick: () -> Unit, onDelete: () -> Unit) {
    // Each card has its own menu flag, remembered inside that card's composition.
    val menuOpen = remember { mutableStateOf(false) }
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank title shows a placeholder, and long titles are cut to one line with an
                // ellipsis.
                Text(session.title.ifBlank { "未命名题目" }, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The status text from PageSpec.statusText and the relative update time are joined
                // with " · " into one line.
                Text(
                    PageSpec.statusText(session) + " · " + session.updatedAt.relativeTime(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The Box wraps the button and the DropdownMenu together, so the menu opens anchored
            // at the button.
            Box {
                IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "更多") }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    DeleteMenuContent(menuOpen, onDelete)(this)
                }
            }
            // The row's padding sets only start, top and bottom, so this spacer keeps the menu
            // button off the card's end edge.
            Spacer(Modifier.width(4.dp))
        }
    }
}
