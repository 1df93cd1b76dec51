/*
 * Runs the first-run key setup. The user types a key, and verify fetches the model list with it
 * and then loads the balance. save writes the key, balance and models into settingsStore and calls
 * onDone. All state is local to remember. A non-null models value means the key has been verified:
 * it shows the result panel and the save button. Any edit to the key sets models back to null, so
 * a new verify is needed before saving. Balance loading and its error have their own states, so a
 * balance failure never hides a successful verification.
 */
package com.vallemex.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.Balance
import com.vallemex.app.data.ModelInfo
import kotlinx.coroutines.launch

/** 首次使用：填写 DeepSeek API Key，验证（拉取模型列表）并查询余额，保存后进入首页。 */
@Composable
fun SetupScreen(container: AppContainer, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The initial value comes from the stored settings, read once, so a saved key shows up again
    // when the screen is revisited.
    val key = remember { mutableStateOf(container.settingsStore.settings.value.apiKey) }
    val keyVisible = remember { mutableStateOf(false) }
    val verifying = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val models = remember { mutableStateOf<List<ModelInfo>?>(null) }
    val balance = remember { mutableStateOf<Balance?>(null) }
    val balanceLoading = remember { mutableStateOf(false) }
    val balanceError = remember { mutableStateOf<String?>(null) }

    fun verify() {
        val trimmed = key.value.trim()
        // A blank key sets an error straight away and makes no request.
        if (trimmed.isBlank()) { error.value = "请填写 API Key"; return }
        // Runs in the composition's scope, so the work is cancelled if the screen leaves.
        scope.launch {
            verifying.value = true
            // Old error and model results are cleared first, so a stale result is never shown
            // beside a new request.
            error.value = null
            models.value = null
            val result = runCatching { ModelListFetcher(trimmed)(this) }
            // Cleared before checking the result, so the button is enabled again after both
            // success and failure.
            verifying.value = false
            // On success, the balance load uses the same trimmed key. On failure, the message is
            // cut to 260 characters, and a fixed fallback is used when it is null.
            result.onSuccess { list ->
                models.value = list
                VerifyKeyBalanceLoader(balanceLoading, balanceError, trimmed, balance)(this)
            }.onFailure { error.value = it.message?.take(260) ?: "验证失败" }
        }
    }

    fun save() {
        // Does nothing until a verified model list exists.
        val list = models.value ?: return
        container.settingsStore.update { s ->
            s.copy(apiKey = key.value.trim(), balance = balance.value ?: s.balance).withModels(list)
        }
        // Navigation happens only after the update call returns.
        onDone()
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("欢迎使用 AI 搜题", style = MaterialTheme.typography.headlineSmall)
            Text(
                "填写 DeepSeek API Key（在 platform.deepseek.com 创建），验证后即可开始。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Every edit clears both the error and the verified models. The field masks the key
            // unless keyVisible is set.
            OutlinedTextField(
                value = key.value,
                onValueChange = { key.value = it; error.value = null; models.value = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("API Key") },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { keyVisible.value = !keyVisible.value }) { KeyVisibilityIcon(keyVisible)() }
                },
                visualTransformation = if (keyVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Disabled while verifying, so one request runs at a time.
            Button(onClick = { verify() }, enabled = !verifying.value, modifier = Modifier.fillMaxWidth()) {
                if (verifying.value) CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                else Text("验证")
            }
            // This panel, and the save button inside it, appear only after a successful verify.
            models.value?.let { list ->
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("验证成功 · 共 ${list.size} 个模型", style = MaterialTheme.typography.titleMedium)
                        list.forEach { Text("${it.label}（${it.id}）", style = MaterialTheme.typography.bodySmall) }
                        // Loading text comes first, then the balance once it is known, then the
                        // balance error. If none of these is present, the line is empty.
                        Text(
                            when {
                                balanceLoading.value -> "正在查询余额…"
                                balance.value != null -> "余额 ${balance.value?.amountText}"
                                else -> balanceError.value ?: ""
                            },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Button(onClick = { save() }, modifier = Modifier.fillMaxWidth()) { Text("开始使用") }
            }
        }
    }
}

/** 模型是否支持图片输入的小标签。 */
@Composable
fun ImageSupportBadge(supportsImage: Boolean) {
    // A 999.dp corner radius gets clamped to half the height, which gives a pill shape. The fill
    // and content colours both switch on supportsImage.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = if (supportsImage) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (supportsImage) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Text(
            if (supportsImage) "支持图片" else "仅文字",
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}
