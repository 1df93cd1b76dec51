/*
 * Draws the model section into the caller's column from the current settings snapshot and from two
 * mutable states that the caller owns. The refresh button passes the scope, the current settings,
 * both states and the container to refreshModels. The section then redraws from whatever the
 * settings and states hold afterwards. Tapping a model writes its id into the settings store, so
 * the selection mark moves only once the settings state changes.
 */
package com.vallemex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.AppSettings
import com.vallemex.app.data.ModelInfo

import kotlinx.coroutines.CoroutineScope

/** Model list section: status line with refresh button, error text and the selectable models. */
@Composable
internal fun ColumnScope.ModelSectionContent(
    settings: State<AppSettings>,
    scope: CoroutineScope,
    container: AppContainer,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    // weight(1f) on the status text makes it fill the leftover width, so the refresh button keeps
    // its natural size at the row's end.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty model list shows a placeholder. Otherwise the count is shown with fetchedAtText
        // applied to modelsFetchedAt, so three models give the count 3 followed by that formatted
        // time.
        Text(
            text = if (settings.value.models.isEmpty()) "还没有获取到模型列表" else {
                "共 ${settings.value.models.size} 个模型 · ${fetchedAtText(settings.value.modelsFetchedAt)}"
            },
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The button is disabled while refreshing.value is true, so another refresh cannot be
        // started until that flag returns to false.
        TextButton(
            onClick = { refreshModels(scope, settings.value, refreshError, refreshing, container) },
            enabled = !refreshing.value,
        ) {
            // During a refresh, an 18dp spinner replaces the icon and label.
            if (refreshing.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("刷新")
            }
        }
    }
    // The error line renders only while refreshError is non-null.
    refreshError.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // With no models, a hint about the source is shown instead of the list.
    if (settings.value.models.isEmpty()) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = "刷新后会从 https://api.deepseek.com/models 自动抓取。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A row is marked selected when its id equals effectiveModel(), not the raw
            // activeModel field. Tapping a row stores only its id through settingsStore.
            settings.value.models.forEach { model: ModelInfo ->
                ModelRow(
                    model,
                    model.id == settings.value.effectiveModel(),
                    { container.settingsStore.update { it.copy(activeModel = model.id) } },
                )
            }
        }
    }
}
