/*
 * Supplies shared Compose pieces for titles, empty screens, time labels and local images. The
 * image composables decode through decodeSampled and remember the result per path and edge, so
 * recomposition does not decode again. A failed decode becomes null: the thumbnail then shows only
 * its background, and the viewer shows a message.
 */
package com.vallemex.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vallemex.app.data.decodeSampled
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 顶栏：标题 + 可选副标题 + 返回。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, subtitle: String? = null, onBack: (() -> Unit)? = null) {
    TopAppBar(
        title = {
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle row is added only when the subtitle is non-blank, so null and
                // whitespace look the same.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            }
        },
    )
}

/** 空状态：标题、说明与一个可选按钮。 */
@Composable
fun EmptyState(title: String, message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The button is shown only when both a label and an action are given.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(16.dp))
            Button(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/** 相对时间：刚刚 / N 分钟前 / N 小时前，更早显示月-日 时:分。 */
fun Long.relativeTime(now: Long = System.currentTimeMillis()): String {
    // Integer division floors the value, so 59 seconds gives 0 minutes. A timestamp in the future
    // gives a negative count, which also falls into the first case.
    val minutes = (now - this) / 60_000
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "$minutes 分钟前"
        // Example: 150 minutes shows 2 hours, and 1439 minutes shows 23 hours. From 1440 minutes
        // on, the month-day format is used.
        minutes < 24 * 60 -> "${minutes / 60} 小时前"
        else -> SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(this))
    }
}

/** 读本地图片为 ImageBitmap，最长边按 maxEdge 采样；读不出时为 null。 */
@Composable
private fun rememberImage(path: String, maxEdge: Int): ImageBitmap? = remember(path, maxEdge) {
    // decodeSampled only subsamples by powers of two, so the longest edge stays at or above
    // maxEdge unless the source is smaller. runCatching catches any Throwable, so decode errors
    // also become null.
    runCatching { decodeSampled(maxEdge) { File(path).takeIf { it.isFile }?.inputStream() }?.asImageBitmap() }.getOrNull()
}

/** 图片缩略图：点击查看，右上角移除。 */
@Composable
fun ImageThumb(path: String, thumbSize: Dp, onRemove: () -> Unit, onView: () -> Unit) {
    // The thumbnail is decoded with a 256-px edge, since a thumbnail needs far fewer pixels than
    // the source.
    val image = rememberImage(path, 256)
    Box(
        modifier = Modifier
            .size(thumbSize)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onView),
    ) {
        if (image != null) {
            // Crop fills the square box and trims whatever overflows it.
            Image(image, contentDescription = "题目图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The remove button sits on top of the clickable box, so tapping it removes the image
        // without opening the viewer.
        IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd).size(28.dp)) {
            Icon(Icons.Rounded.Close, contentDescription = "移除图片", tint = MaterialTheme.colorScheme.error)
        }
    }
}

/** 全屏查看图片，点击任意处关闭。 */
@Composable
fun ImageViewer(path: String, onDismiss: () -> Unit) {
    // The viewer uses a larger 2048-px edge because the image fills the screen.
    val image = rememberImage(path, 2048)
    // Turning off the platform default width lets the dialog cover the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            if (image != null) {
                // Fit keeps the whole image visible, letterboxed on the black background.
                Image(image, contentDescription = "查看图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else {
                Text("图片无法读取", color = Color.White)
            }
            // The close button duplicates the tap-anywhere dismissal.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)) {
                Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = Color.White)
            }
        }
    }
}
