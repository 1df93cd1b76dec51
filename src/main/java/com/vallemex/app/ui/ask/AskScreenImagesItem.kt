/*
 * Draws the question-image section of a lazy list: a titled header with capture and picker
 * buttons, a horizontal strip of thumbnails with an add tile at the end, and an import progress
 * line. All state is passed in, and the child actions and components receive it, so this class
 * only reads `images` and `importing`. Changes to the `SnapshotStateList` recompose the strip.
 */
package com.vallemex.app.ui.ask

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallemex.app.data.AppContainer
import com.vallemex.app.ui.components.ImageThumb
import java.io.File

/** AI 解析页 — 题目图片列表区。 */
class AskScreenImagesItem(
    private val container: AppContainer,
    private val context: Context,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val images: SnapshotStateList<String>,
    private val cameraFile: MutableState<File>,
    private val viewerPath: MutableState<String>,
    private val addMenu: MutableState<Boolean>,
    private val importing: MutableState<Boolean>,
) {

    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The header slot builds the `CameraButtonsRow(...)` value and then invokes it at once
            // with the trailing `()`.
            SectionTitle("题目图片") { CameraButtonsRow(images, container, context, takePicture, pickMedia, cameraFile)() }
            Spacer(Modifier.height(6.dp))
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each path is its own item key, so paths in `images` must be unique. `LazyRow`
                // throws on duplicate keys. Keyed items also keep their identity when entries are
                // removed.
                items(images, key = { it }) { path ->
                    ImageThumb(path, 84.dp, RemoveImageAction(images, path), ViewImageAction(path, viewerPath))
                }
                // The add tile always comes after every thumbnail as one extra item, so it still
                // shows when `images` is empty.
                item {
                    with(AskScreenImageItem(images, addMenu, container, context, takePicture, pickMedia, cameraFile)) { Content() }
                }
            }
            // The progress line shows only while the caller-owned `importing` flag is true.
            if (importing.value) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("正在导入图片…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
