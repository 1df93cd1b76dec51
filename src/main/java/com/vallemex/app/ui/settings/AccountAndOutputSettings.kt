/*
 * Shows three settings rows that read the same settings State, so any update to the store
 * recomposes all of them. The first row summarises model, thinking level and balance, and hands
 * its click to onDeepSeek. The two switches write back through container.settingsStore.
 */
package com.vallemex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.AppSettings

@Composable
fun ColumnScope.AccountAndOutputSettings(
    onDeepSeek: () -> Unit,
    container: AppContainer,
    settings: State<AppSettings>,
) {
    SettingRow(
        icon = Icons.Rounded.AutoAwesome,
        title = "账号、模型与余额",
        subtitle = buildString {
            // If the effective model is blank, the subtitle falls back to a placeholder, so it
            // never starts empty.
            append(settings.value.effectiveModel().ifBlank { "未选择模型" })
            append(" · 思考").append(settings.value.effort.label)
            // The balance is appended only when hasData is true. Without it the subtitle reads,
            // for example, "model · 思考<label>".
            if (settings.value.balance.hasData) {
                append(" · 余额 ").append(settings.value.balance.amountText)
            }
        },
        onClick = onDeepSeek,
    )
    SettingDivider()
    ToggleRow(
        icon = Icons.Rounded.Psychology,
        title = "展示思考过程",
        subtitle = "作答时实时显示模型的部分推理，让等待不再像卡住",
        checked = settings.value.showThinking,
        onCheckedChange = remember(container) {
            { on: Boolean -> container.settingsStore.update { it.copy(showThinking = on) } }
        },
    )
    SettingDivider()
    ToggleRow(
        icon = Icons.Rounded.Bolt,
        title = "流式输出",
        subtitle = "边生成边显示；关闭后等完整答案一次返回",
        checked = settings.value.stream,
        onCheckedChange = remember(container) {
            { on: Boolean -> container.settingsStore.update { it.copy(stream = on) } }
        },
    )
}
