/*
 * Draws a horizontal row with an optional image count, a camera button and a gallery button, all
 * using state passed in by the caller. The camera button hands the container, context, camera
 * launcher and cameraFile state to openCamera. The gallery button starts the system photo picker
 * limited to images.
 */
package com.vallemex.app.ui.ask

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallemex.app.data.AppContainer
import java.io.File

internal class CameraButtonsRow(private val images: SnapshotStateList<String>, private val container: AppContainer, private val context: Context, private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>, private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>, private val cameraFile: MutableState<File>) {
    @Composable operator fun invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The count label and its 4 dp gap appear only when images holds at least one path.
            // With three paths it shows 3 followed by the unit label, and it recomposes as the
            // list changes.
            if (images.isNotEmpty()) { Text("${images.size} 张", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium); Spacer(Modifier.width(4.dp)) }
            // remember keeps the same click lambda across recompositions until container, context
            // or takePicture changes.
            val onCameraClick = remember(container, context, takePicture) { { openCamera(container, context, takePicture, cameraFile) } }
            IconButton(onClick = onCameraClick, modifier = Modifier.size(40.dp)) { AskScreenIcons.CameraIcon() }
            val onPickClick = remember(pickMedia) { { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) } }
            IconButton(onClick = onPickClick, modifier = Modifier.size(40.dp)) { AskScreenIcons.GalleryIcon() }
        }
    }
}
