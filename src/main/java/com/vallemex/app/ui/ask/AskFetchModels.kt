/*
 * Fetches the available models from DeepSeekService, reading the API key from the settings state
 * at call time.
 */
package com.vallemex.app.ui.ask

import androidx.compose.runtime.State
import com.vallemex.app.ai.DeepSeekService
import com.vallemex.app.data.AppSettings
import com.vallemex.app.data.ModelInfo

class AskFetchModels(private val settings: State<AppSettings>) {
    suspend operator fun invoke(): List<ModelInfo> = DeepSeekService.fetchModels(settings.value.apiKey)
}
