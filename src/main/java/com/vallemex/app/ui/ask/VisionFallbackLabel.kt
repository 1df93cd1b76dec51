/*
 * Shows one line of text, inside a row, naming the fallback vision model by its label.
 */
package com.vallemex.app.ui.ask

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vallemex.app.data.ModelInfo

class VisionFallbackLabel(
    private val visionFallback: ModelInfo,
) {
    /**
     * The `RowScope` receiver means this can only be called from a `Row` content block.
     */
    @Composable
    fun RowScope.Content() {
        Text("切换到 ${visionFallback.label}")
    }
}
