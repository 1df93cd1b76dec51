/*
 * Fills a lazy list item with an empty-state placeholder, and its action button calls the onNew
 * callback given to the constructor.
 */
package com.vallemex.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.vallemex.app.ui.components.EmptyState

internal class EmptyStateItem(
    private val onNew: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyState(
            "还没有题目",
            "输入文字、拍照或从相册选图，AI 会先复述题目，再给出带公式与示意图的完整解答。",
            actionLabel = "开始搜题",
            onAction = onNew
        )
    }
}
