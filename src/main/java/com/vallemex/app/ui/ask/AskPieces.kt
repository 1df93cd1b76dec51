/*
 * Supplies the building blocks of the ask screen. Images are handled as path strings: the
 * thumbnail strip and the lazy list pass removal and viewing to callbacks or shared state. Adding
 * a camera shot works in two steps. openCamera records the new capture File in state before
 * launching the camera, and the caller reads that file back when the success result arrives. The
 * model and effort picker writes an effort choice straight into settingsStore.
 */
package com.vallemex.app.ui.ask

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.Effort
import com.vallemex.app.data.ModelInfo
import com.vallemex.app.ui.components.ImageThumb
import com.vallemex.app.ui.setup.ImageSupportBadge
import java.io.File

/** 未配置 Key / 模型时的提示条。 */
@Composable
internal fun SetupBanner(onSettings: () -> Unit) {
    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "还没有配置 DeepSeek API Key 或模型",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            TextButton(onClick = onSettings) { Text("去设置") }
        }
    }
}

/** 已添加图片的横向缩略图条。 */
@Composable
internal fun ImageThumbStrip(
    container: AppContainer,
    images: List<String>,
    modifier: Modifier = Modifier,
    onOpen: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    LazyRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each path is also the item key, so the paths in images must be unique.
        items(images, key = { it }) { path ->
            ImageThumb(path = path, thumbSize = 84.dp, onRemove = { onRemove(path) }, onView = { onOpen(path) })
        }
    }
}

/** 与 AskScreen 的 openCamera 相同的步骤：新建拍照文件、记下它、通过 FileProvider 交给相机。 */
internal fun openCamera(
    container: AppContainer,
    context: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraFile: MutableState<in File>,
) {
    // runCatching covers both creating the file and launching the camera. A missing camera app or
    // a FileProvider authority that does not match packageName.fileprovider ends in a toast
    // instead of a crash.
    runCatching {
        val file = container.imageStore.newCaptureFile()
        // The file is stored before launching because the TakePicture result reports only success,
        // not the file.
        cameraFile.value = file
        takePicture.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
    }.onFailure {
        Toast.makeText(context, "无法打开相机：${it.message}", Toast.LENGTH_SHORT).show()
    }
}

internal object AskScreenIcons {
    @Composable
    fun CameraIcon() = Icon(Icons.Rounded.CameraAlt, contentDescription = "拍照")

    @Composable
    fun GalleryIcon() = Icon(Icons.Rounded.PhotoLibrary, contentDescription = "相册")
}

/** 图片列表：每张图一个缩略图，末尾是添加图片的入口；extraState 是添加菜单的展开状态。 */
internal fun buildImagesList(
    images: SnapshotStateList<String>,
    viewerPath: MutableState<String?>,
    extraState: MutableState<Boolean>,
    container: AppContainer,
    context: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    cameraFile: MutableState<File?>,
    scope: LazyListScope,
) {
    // The snapshot copy gives the key and content-type lookups one fixed list for this pass.
    val items = images.toList()
    val thumb = AskScreenImageThumbItem(items, images, viewerPath)
    // One item is created per image path, and a single trailing item below holds the add menu.
    scope.items(
        count = items.size,
        key = ItemKeyLookup({ it as String }, items),
        contentType = ItemContentTypeLookup(NullContentType, items),
    ) { index -> with(thumb) { Content(index) } }
    scope.item {
        val menu = AskScreenImageItem(
            images, extraState, container, context, takePicture, pickMedia, cameraFile,
        )
        with(menu) { Content() }
    }
}

/** 模型与推理强度：点模型打开选择面板，下方切换强度。 */
@Composable
internal fun ThinkingSettingsContent(
    showModels: MutableState<Boolean>,
    currentModel: ModelInfo?,
    model: String,
    effort: Effort,
    container: AppContainer,
) {
    Column(Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { showModels.value = true },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label falls back from the model's label to the raw model id, and then to a
            // prompt when no model is set.
            Text(currentModel?.label ?: model.ifBlank { "选择模型" }, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // A model with no matching ModelInfo is shown as not supporting images.
            ImageSupportBadge(supportsImage = currentModel?.supportsImage ?: false)
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Effort.entries.forEach { e ->
                EffortChoice(
                    effort = e,
                    selected = effort == e,
                    enabled = currentModel == null || e.apiValue in currentModel.efforts,
                    onClick = { container.settingsStore.update { it.copy(effort = e) } },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
