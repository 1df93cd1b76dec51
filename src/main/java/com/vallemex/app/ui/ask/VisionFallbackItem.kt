/*
 * Renders a warning card whose text says the current model takes no image input and, when a
 * vision-capable fallback is supplied, a button that makes it the active model. The switch is a
 * single settingsStore.update writing the fallback's id into activeModel. With a null fallback
 * only the two lines of text show and the card offers no action.
 */
package com.vallemex.app.ui.ask

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ImageSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.ModelInfo

@Composable
internal fun LazyItemScope.VisionFallbackItem(
    model: String,
    visionFallback: ModelInfo?,
    container: AppContainer
) {
    // errorContainer is paired with onErrorContainer on both texts below, so the Material 3 colour
    // roles keep text and background matched in light and dark themes.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(14.dp)
        ) {
            Text("当前模型「$model」不支持图片输入", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onErrorContainer)
            Spacer(Modifier.height(4.dp))
            Text("图片搜题需要支持视觉的模型（如 deepseek-flash）。换成支持图片的模型后再提交。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer)
            // The null check also smart-casts visionFallback, so the click handler and
            // VisionFallbackLabel receive a non-null ModelInfo.
            if (visionFallback != null) {
                // Only activeModel changes; copy keeps every other stored setting as it was.
                TextButton(
                    onClick = { container.settingsStore.update { it.copy(activeModel = visionFallback.id) } }
                ) {
                    // A null contentDescription marks the icon as decorative, leaving the button's
                    // text to describe the action.
                    Icon(Icons.Outlined.ImageSearch, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    // A new VisionFallbackLabel is built on each recomposition, and Content is
                    // called with it as receiver inside the button's row.
                    with(VisionFallbackLabel(visionFallback)) { Content() }
                }
            }
        }
    }
}
