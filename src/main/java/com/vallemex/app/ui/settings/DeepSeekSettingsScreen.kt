/*
 * Builds the settings screen for the DeepSeek connection, which shows the masked API key, the
 * model, the thinking effort and the account balance, and lets the user change the key and test
 * the connection. Settings come from container.settingsStore as a lifecycle-aware state and are
 * written back only through settingsStore.update. Screen-local flags such as refreshing, testing
 * and the dialog's checking state are Compose MutableState objects. They are passed into plain
 * helper functions that set them around coroutines launched on the screen's scope. Both key
 * verification and model refresh use DeepSeekService.fetchModels on Dispatchers.IO, so a key is
 * saved only after a successful model fetch with it.
 */
package com.vallemex.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallemex.app.ai.DeepSeekService
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.AppSettings
import com.vallemex.app.data.Balance
import com.vallemex.app.data.ModelInfo
import com.vallemex.app.ui.components.AppTopBar
import com.vallemex.app.ui.setup.ImageSupportBadge
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the screen's transient UI state in remember blocks, so it survives recomposition but
 * resets when the screen leaves composition; the settings, balance loading and balance error
 * values follow their flows.
 */
@Composable
fun DeepSeekSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    // The State object is kept as well as the delegated value, so child composables can be handed
    // the State itself and read it at their own recomposition.
    val settingsState = container.settingsStore.settings.collectAsStateWithLifecycle()
    val settings by settingsState
    val balanceLoadingState = container.balance.loading.collectAsStateWithLifecycle()
    val balanceErrorState = container.balance.error.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val refreshError = remember { mutableStateOf<String?>(null) }
    val keyDialog = remember { mutableStateOf(false) }
    val testing = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Recomputed on every recomposition from the latest settings, so the model card follows store
    // updates without extra state.
    val currentModel = settings.effectiveModelInfo()

    // Load the model list once when a key is set but no models are stored yet.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs only once per entry into composition, so this reads the flow's
        // current value directly instead of relying on a captured recomposition value.
        val snapshot = container.settingsStore.settings.value
        if (snapshot.apiKey.isNotBlank() && snapshot.models.isEmpty()) {
            // The fetch runs on the screen's scope rather than the effect's coroutine, so it is
            // cancelled only when the whole screen leaves composition.
            refreshModels(scope, settings, refreshError, refreshing, container)
        }
    }

    Scaffold(
        modifier = Modifier.imePadding(),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            AppTopBar(
                title = "DeepSeek",
                subtitle = "${settings.effectiveModel().ifBlank { "未选择模型" }} · 思考${settings.effort.label}",
                onBack = onBack,
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionCard("API Key") {
                Text(maskKey(settings.apiKey))
                TextButton(onClick = { keyDialog.value = true }) { Text("修改") }
            }
            SectionCard("模型") {
                Text(currentModel?.label ?: "未选择模型")
                // Receives the State object and the shared refresh flags, so refreshes it starts
                // report through the same refreshing and refreshError values as the automatic load
                // above.
                ModelSectionContent(settingsState, scope, container, refreshError, refreshing)
            }
            SectionCard("思考强度") {
                Text(settings.effort.label)
            }
            SectionCard("账户余额") {
                // Balance loading and error come straight from container.balance flows, unlike
                // model refresh, which uses screen-local flags.
                BalanceCardContent(scope, container, settingsState, balanceLoadingState, balanceErrorState)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The button is disabled while a test is running, so repeated taps cannot start
                // overlapping tests that race to write testResult.
                TextButton(onClick = { test(scope, container, testing, testResult) }, enabled = !testing.value) { TestConnectionContent(testing) }
                Spacer(Modifier.width(4.dp))
                // Nothing is shown until the first test finishes. Success and failure both use the
                // check icon and differ only in tint and text colour.
                testResult.value?.let { (ok, text) ->
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (ok) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text,
                        color = if (ok) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Text(
                "接口：https://api.deepseek.com/anthropic（Anthropic Messages 格式）\n模型列表：GET /models · 余额：GET /user/balance",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The dialog is composed only while keyDialog is true, so its remembered draft starts again
    // from the saved key each time it opens.
    if (keyDialog.value) {
        KeyDialog(
            initial = settings.apiKey,
            onDismiss = { keyDialog.value = false },
            onVerified = { key, models ->
                container.settingsStore.update { current ->
                    val withModels = current.withModels(models)
                    // The order matters here: the verified models are merged first, and then the
                    // key is set and the balance reset to an empty Balance. Last, effectiveModel
                    // is evaluated on that updated copy and written back as activeModel, so the
                    // stored choice matches the new model list.
                    withModels.copy(apiKey = key, balance = Balance()).let { it.copy(activeModel = it.effectiveModel()) }
                }
                keyDialog.value = false
                testResult.value = null
                refreshError.value = null
                scope.launch { container.balance.refresh() }
            },
        )
    }
}

/**
 * Does nothing but set an error when the key is blank. Otherwise it clears the error, fetches
 * models off the main thread and merges them into the stored settings with withModels. The key is
 * taken from the settings snapshot passed in, not re-read from the store.
 */
internal fun refreshModels(
    scope: CoroutineScope,
    settings: AppSettings,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    container: AppContainer,
) {
    if (settings.apiKey.isBlank()) {
        refreshError.value = "请先填写 API Key"
        return
    }
    scope.launch {
        refreshing.value = true
        refreshError.value = null
        val result = runCatching { withContext(Dispatchers.IO) { DeepSeekService.fetchModels(settings.apiKey) } }
        // The flag is cleared before the result is handled, so the spinner stops on success and on
        // failure alike.
        refreshing.value = false
        result.onSuccess { models -> container.settingsStore.update { it.withModels(models) } }
            .onFailure { refreshError.value = it.message?.take(240) ?: "模型列表获取失败" }
    }
}

/**
 * container.engine.testConnection returns a Result. Its success value is shown after the success
 * prefix, and a failure message is cut to 220 characters.
 */
private fun test(scope: CoroutineScope, container: AppContainer, testing: MutableState<Boolean>, testResult: MutableState<Pair<Boolean, String>?>) {
    scope.launch {
        testing.value = true
        val ping = container.engine.testConnection()
        testing.value = false
        ping.onSuccess { testResult.value = true to "连接成功：$it" }
            .onFailure { testResult.value = false to "连接失败：${it.message?.take(220)}" }
    }
}

/**
 * The draft is remembered without a key, so a later change to initial while the dialog is open
 * does not overwrite what the user typed.
 */
@Composable
private fun KeyDialog(initial: String, onDismiss: () -> Unit, onVerified: (String, List<ModelInfo>) -> Unit) {
    val draft = remember { mutableStateOf(initial) }
    val visible = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("API Key") },
        text = {
            Column {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it; error.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("API Key") },
                    trailingIcon = {
                        TextButton(onClick = { visible.value = !visible.value }) {
                            Text(if (visible.value) "隐藏" else "显示")
                        }
                    },
                    singleLine = true,
                    visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(6.dp))
                Text("保存前会用 /models 验证 Key。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            Button(
                onClick = { verify(scope, draft, error, checking, onVerified) },
                enabled = !checking.value,
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The draft is trimmed before the check, so a key of only spaces is rejected locally without a
 * network call, and the trimmed form is the one verified and saved. A successful fetchModels
 * counts as verification, and its model list goes to onVerified so the caller can store both in
 * one update.
 */
private fun verify(scope: CoroutineScope, draft: MutableState<String>, error: MutableState<String?>, checking: MutableState<Boolean>, onVerified: (String, List<ModelInfo>) -> Unit) {
    val key = draft.value.trim()
    if (key.isBlank()) {
        error.value = "请填写 API Key"
        return
    }
    scope.launch {
        checking.value = true
        error.value = null
        val result = runCatching { withContext(Dispatchers.IO) { DeepSeekService.fetchModels(key) } }
        checking.value = false
        result.onSuccess { onVerified(key, it) }
            .onFailure { error.value = it.message?.take(260) ?: "验证失败" }
    }
}

/**
 * Draws a small caption above a full-width outlined surface with 14.dp inner padding. The content
 * lambda runs in ColumnScope, so callers stack children vertically.
 */
@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column {
        Text(
            title,
            modifier = Modifier.padding(start = 6.dp, bottom = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                content()
            }
        }
    }
}

/**
 * The whole surface and the radio button both call onClick, so tapping anywhere on the row selects
 * the model.
 */
@Composable
internal fun ModelRow(model: ModelInfo, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = onClick)
            Spacer(Modifier.width(2.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(model.label, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                // Optional parts are appended only when they are non-blank. For example, id "m1",
                // contextText "128K" and a blank maxOutputText give "m1 · 128K 上下文".
                val detail = buildString {
                    append(model.id)
                    model.contextText.takeIf { it.isNotBlank() }?.let { append(" · $it 上下文") }
                    model.maxOutputText.takeIf { it.isNotBlank() }?.let { append(" · 输出 $it") }
                }
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
            Spacer(Modifier.width(6.dp))
            ImageSupportBadge(model.supportsImage)
        }
    }
}

/**
 * Keys of ten characters or fewer show a fixed six dots, since showing four characters from each
 * end would reveal most of such a key. For example, "abcdefghijk" (11 characters) becomes
 * "abcd••••••hijk".
 */
private fun maskKey(key: String): String {
    val value = key.trim()
    if (value.isBlank()) return "未填写"
    if (value.length <= 10) return "••••••"
    return value.take(4) + "••••••" + value.takeLast(4)
}

/**
 * Zero or negative timestamps mean no fetch has happened yet. Other values are epoch milliseconds,
 * formatted in the default locale and time zone. A new SimpleDateFormat is made on each call, so
 * no formatter instance is shared between callers.
 */
internal fun fetchedAtText(value: Long): String {
    if (value <= 0L) return "未刷新"
    val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    return formatter.format(Date(value))
}
