/*
 * Wraps one key so that invoking it returns that key's model list from DeepSeekService.
 */
package com.vallemex.app.ui.setup

import com.vallemex.app.ai.DeepSeekService
import com.vallemex.app.data.ModelInfo
import kotlinx.coroutines.CoroutineScope

class ModelListFetcher(private val key: String) {
    suspend operator fun invoke(scope: CoroutineScope): List<ModelInfo> = DeepSeekService.fetchModels(key)
}
