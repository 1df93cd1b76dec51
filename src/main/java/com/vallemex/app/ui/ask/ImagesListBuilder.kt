/*
 * Wraps the state and launchers needed to build the image list into a function of LazyListScope,
 * so it can be handed to a lazy list as its content. Each invoke forwards every captured value,
 * plus the scope it receives, to buildImagesList in the same order.
 */
package com.vallemex.app.ui.ask

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.vallemex.app.data.AppContainer
import java.io.File

private class ImagesListBuilder(private val images: SnapshotStateList<String>, private val viewerPath: MutableState<String?>, private val extraState: MutableState<Boolean>, private val container: AppContainer, private val context: Context, private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>, private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>, private val cameraFile: MutableState<File?>) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        buildImagesList(images, viewerPath, extraState, container, context, takePicture, pickMedia, cameraFile, scope)
    }
}
