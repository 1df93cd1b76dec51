/*
 * Wraps the extra-requirements section in a flat, bordered card inside a lazy list item and
 * attaches the caller's BringIntoViewRequester, so the caller can scroll this card into view. The
 * open flag and text pass straight through to AskExtraContent.
 */
package com.vallemex.app.ui.ask

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.AskExtraItem(
    extraBringIntoView: BringIntoViewRequester,
    extraOpen: MutableState<Boolean>,
    extra: MutableState<String>,
) {
    // Both elevations are zero, so the 1dp outline border alone separates the card from its
    // background.
    Surface(
        Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(extraBringIntoView),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        AskExtraContent(extraOpen = extraOpen, extra = extra)
    }
}
