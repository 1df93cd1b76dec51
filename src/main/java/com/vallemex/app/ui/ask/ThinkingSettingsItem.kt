/*
 * Draws the model-and-thinking settings card for a lazy list: a section title, a 6 dp gap, then a
 * full-width, outlined, large-shaped surface that hosts ThinkingSettingsContent. Every parameter
 * is passed unchanged to that content, so the card keeps no state of its own.
 */
package com.vallemex.app.ui.ask

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.Effort
import com.vallemex.app.data.ModelInfo

@Composable
private fun LazyItemScope.ThinkingSettingsItem(
    showModels: MutableState<Boolean>,
    currentModel: ModelInfo?,
    model: String,
    effort: Effort,
    container: AppContainer
) {
    Column {
        SectionTitle("模型与思考")
        Spacer(Modifier.height(6.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            // showModels is a MutableState handed over by reference, so any write made inside the
            // content is seen by whoever holds that same state object.
            ThinkingSettingsContent(showModels, currentModel, model, effort, container)
        }
    }
}
