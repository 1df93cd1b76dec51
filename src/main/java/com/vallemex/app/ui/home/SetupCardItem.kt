/*
 * Lazy list item that shows the setup card and passes the onSettings callback straight to
 * SetupCard.
 */
package com.vallemex.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SetupCardItem(
    private val onSettings: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SetupCard(onSettings)
    }
}
