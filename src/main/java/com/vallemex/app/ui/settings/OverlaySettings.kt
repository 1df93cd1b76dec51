/*
 * Draws the row for the floating-window answering feature: an icon, a title and description, a
 * warning while overlay permission is missing, and a switch. The switch shows running state rather
 * than the last tap. Turning it on goes through enableFloating with the permission launcher and
 * projection callback, and turning it off stops FloatingService. overlayGranted is a MutableState
 * but is only read here.
 */
package com.vallemex.app.ui.settings

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PictureInPicture
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallemex.app.overlay.FloatingService

@Composable
fun ColumnScope.OverlaySettings(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    launchProjection: () -> Unit,
    overlayGranted: MutableState<Boolean>,
    running: State<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.PictureInPicture,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, which keeps the switch at the row's
        // end however long the texts are.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "悬浮窗答题", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "点击悬浮球 → 截屏识别 → 弹窗显示答案",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The warning shows only while overlayGranted is false. Because it is state, the
            // warning disappears on the next recomposition once that value becomes true.
            if (!overlayGranted.value) {
                Text(
                    text = "需要「显示在其他应用上层」权限",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // checked follows running, so a tap that leaves running unchanged also leaves the switch
        // where it was. For example, if enabling is still waiting on a permission, the switch
        // stays off.
        Switch(
            checked = running.value,
            onCheckedChange = remember(context, launcher, launchProjection) {
                { on: Boolean ->
                    if (on) enableFloating(context, launcher, launchProjection)
                    else FloatingService.stop(context)
                }
            },
        )
    }
}
