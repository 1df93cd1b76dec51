/*
 * Holds the persisted app configuration as an immutable serializable value and works out which
 * model is really used from the stored choice and the fetched catalog. effectiveModelInfo,
 * activeModelRejectsImages and ready all go through effectiveModel, so they agree on the same id.
 * withModels swaps in a new catalog, repairs activeModel and stamps the fetch time on a new copy.
 */
package com.vallemex.app.data

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * 持久化配置：API Key、可用模型列表（自动拉取）、深度思考档位、
 * 思考过程展示、流式、主题、图片压缩、悬浮条外观等。
 */
@Serializable
data class AppSettings(
    val apiKey: String = "",
    val models: List<ModelInfo> = emptyList(),
    val modelsFetchedAt: Long = 0L,           // 0 = 从未拉取
    val activeModel: String = "",
    val effort: Effort = Effort.HIGH,
    val showThinking: Boolean = true,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val stream: Boolean = true,
    val imageMaxEdge: Int = 1568,
    val extraSystemPrompt: String = "",
    val bubbleAlpha: Float = 0.92f,
    val bubbleSizeDp: Int = 56,
    val balance: Balance = Balance(),
) {
    /** 在自动拉取的模型列表中找 id（找不到返回 null） */
    fun modelInfo(id: String = activeModel): ModelInfo? = models.firstOrNull { it.id == id }

    /**
     * 实际生效的主力模型：activeModel 非空且仍在目录中（或目录为空）就用它；
     * 否则优先 deepseek-flash，否则第一个；都取不到时退回 activeModel 本身。
     */
    fun effectiveModel(): String = when {
        // With an empty catalog, any non-blank stored id is kept, so a manual choice survives
        // until a list is fetched.
        activeModel.isNotBlank() && (models.isEmpty() || models.any { it.id == activeModel }) ->
            activeModel
        // A stale or blank choice falls back to flash, then to the first entry; with no entries,
        // activeModel itself is returned.
        models.any { it.id == "deepseek-flash" } -> "deepseek-flash"
        else -> models.firstOrNull()?.id.orEmpty().ifBlank { activeModel }
    }

    /** 当前生效模型的能力（支持图片等），从在线模型列表中取；找不到返回 null */
    fun effectiveModelInfo(): ModelInfo? = modelInfo(effectiveModel())

    /**
     * 当前生效模型是否不支持图片：有模型信息时按 supportsImage 判断；
     * 没有时按 id 判断，含 pro / reasoner 视为不支持。
     */
    val activeModelRejectsImages: Boolean
        get() {
            val info = effectiveModelInfo()
            // Catalog data, when present, overrides the name rule below.
            if (info != null) return !info.supportsImage
            val id = effectiveModel().lowercase(Locale.ROOT)
            // For example, an uncatalogued "DeepSeek-Reasoner" lowercases to a match and is
            // treated as rejecting images.
            return "pro" in id || "reasoner" in id
        }

    /** 一次性就绪：key 非空 + 有可用模型 id */
    val ready: Boolean get() = apiKey.isNotBlank() && effectiveModel().isNotBlank()

    /** 拉取到新列表后：覆盖列表，并在 active 不再存在时回退到 flash → 第一个 → 空 */
    fun withModels(list: List<ModelInfo>): AppSettings {
        val keepActive = list.any { it.id == activeModel }
        val newActive = if (keepActive) activeModel
            else list.firstOrNull { it.id == "deepseek-flash" }?.id
                ?: list.firstOrNull()?.id
                ?: ""
        // Unlike effectiveModel, an empty list clears activeModel to blank.
        return copy(models = list, modelsFetchedAt = System.currentTimeMillis(), activeModel = newActive)
    }
}
