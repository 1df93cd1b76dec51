/*
 * Draws the lazy-list tile for adding images and the dropdown anchored to it, which offers camera
 * capture or a gallery pick. All state comes in through the constructor: the image list only
 * decides the tile's hasImages flag, and addMenu opens and closes the menu. Each menu choice first
 * closes the menu, then starts its launcher; no launcher result is read here.
 */
package com.vallemex.app.ui.ask

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.vallemex.app.data.AppContainer
import java.io.File

internal class AskScreenImageItem(
    private val images: SnapshotStateList<String>,
    private val addMenu: MutableState<Boolean>,
    private val container: AppContainer,
    private val context: Context,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val cameraFile: MutableState<in File>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Box is the parent the DropdownMenu is positioned against, so the menu opens at the tile.
        Box {
            // The tap only sets addMenu; the DropdownMenu below reads the same state, so it
            // expands on the next recomposition.
            AddImageTile(hasImages = images.isNotEmpty()) { addMenu.value = true }
            DropdownMenu(expanded = addMenu.value, onDismissRequest = { addMenu.value = false }) {
                // addMenu is cleared before openCamera runs, so the menu is not still expanded
                // when the user comes back from the camera.
                DropdownMenuItem(
                    text = { Text("Camera") },
                    onClick = {
                        addMenu.value = false
                        openCamera(container, context, takePicture, cameraFile)
                    },
                    leadingIcon = { Icon(Icons.Default.PhotoCamera, contentDescription = null) },
                )
                // ImageOnly limits the picker to images; the launcher's output type is a list of
                // Uris, so one pick can return several.
                DropdownMenuItem(
                    text = { Text("Photo gallery") },
                    onClick = {
                        addMenu.value = false
                        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    leadingIcon = { Icon(Icons.Default.PhotoLibrary, contentDescription = null) },
                )
            }
        }
    }
}
