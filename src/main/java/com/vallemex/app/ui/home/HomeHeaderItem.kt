/*
 * Lazy list item that draws the home header; floatingRunning's value is read during composition,
 * so a change to it recomposes the header.
 */
package com.vallemex.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class HomeHeaderItem(
    private val floatingRunning: State<Boolean>,
    private val onSettings: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HomeHeader(floatingRunning.value, onSettings)
    }
}
