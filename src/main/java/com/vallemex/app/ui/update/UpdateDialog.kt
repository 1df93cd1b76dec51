/*
 * Shows an update prompt built from an UpdateInfo: a version title, a line of build and size
 * details, optional changelog bullets and, for forced updates, a warning. The force flag controls
 * three things at once: outside dismiss requests are ignored, the dismiss button is removed, and
 * the warning is shown. Visibility belongs to the caller, and the dialog only reports the user's
 * choice through onDismiss or onDownload.
 */
package com.vallemex.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vallemex.app.BuildConfig
import com.vallemex.app.data.UpdateInfo

/**
 * Neither callback closes the dialog by itself, so the caller must stop composing it; pressing
 * download leaves it on screen until the caller does.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit,
    onDownload: () -> Unit
) {
    AlertDialog(
        // A forced update cannot be dismissed from outside the dialog
        onDismissRequest = { if (!info.force) onDismiss() },
        icon = { Text("🆕", style = MaterialTheme.typography.headlineMedium) },
        title = { Text("发现新版本 v${info.displayVersion}") },
        text = {
            Column(modifier = Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                // The current version is the installed build's, not read from info. Blank parts are
                // skipped so no stray separator appears, e.g. "当前版本 1.2.2 · 12 MB" when
                // publishedText is blank.
                val meta = buildString {
                    // This part is always written, so meta is never empty even when both optional
                    // parts are blank.
                    append("当前版本 ${BuildConfig.VERSION_NAME}")
                    if (info.sizeText.isNotBlank()) append(" · ${info.sizeText}")
                    if (info.publishedText.isNotBlank()) append(" · ${info.publishedText}")
                }
                Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The heading and bullets appear only for a non-empty changelog; with an empty
                // list only the meta line, and perhaps the warning, remains.
                if (info.changelog.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Text("更新内容", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // Items keep list order, one top-aligned Row each, so a wrapped item keeps its
                    // bullet beside its first line.
                    info.changelog.forEach { item ->
                        Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                            Text("•", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(8.dp))
                            Text(item, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                // Along with the guarded onDismissRequest and the null dismissButton below, force
                // leaves download as the only action.
                if (info.force) {
                    Spacer(Modifier.height(12.dp))
                    Text("此版本为必要更新，请完成安装后继续使用。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = { Button(onClick = onDownload) { Text("立即下载") } },
        dismissButton = if (info.force) null else {
            { TextButton(onClick = onDismiss) { Text("暂不更新") } }
        }
    )
}
