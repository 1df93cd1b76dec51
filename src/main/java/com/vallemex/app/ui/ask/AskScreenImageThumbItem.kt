/*
 * Shows one thumbnail for the image path at a given list index and wires its remove and view
 * actions to the shared image list and viewer state.
 */
package com.vallemex.app.ui.ask

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import com.vallemex.app.ui.components.ImageThumb

internal class AskScreenImageThumbItem(
    private val items: List<String>,
    private val images: SnapshotStateList<String>,
    private val viewerPath: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val path = items[index]
        val thumbSize = 84.dp
        ImageThumb(
            path = path,
            thumbSize = thumbSize,
            onRemove = remember(path) { { images.remove(path) } },
            onView = remember(path) { { viewerPath.value = path } },
        )
    }
}
