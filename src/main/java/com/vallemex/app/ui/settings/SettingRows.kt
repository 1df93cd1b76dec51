/*
 * Builds the rows of the settings cards: a tappable navigation row ending in a chevron, a toggle
 * row ending in a switch, an inset divider and a refresh icon with a loading state. Both row kinds
 * share RowIconAndText, which draws the leading icon, a gap and a two-line text column. That
 * column takes the weighted modifier the caller passes in, which pushes the trailing chevron or
 * switch to the end of the row.
 */
package com.vallemex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** 设置项：图标、标题、副标题，整行可点击。 */
@Composable
fun SettingRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the tap area and ripple cover the padded row. With
    // enabled false, the row ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight exists only inside RowScope, so it is built here and passed down, because
        // RowIconAndText is not a RowScope extension.
        RowIconAndText(icon, title, subtitle, Modifier.weight(1f))
        Icon(Icons.Rounded.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 开关设置项：点整行或开关都会切换。 */
@Composable
fun ToggleRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // A tap on the row sends !checked, and the Switch sends its own new value. Both paths
    // therefore report the next state through the same callback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowIconAndText(icon, title, subtitle, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * It emits its three children straight into the caller's Row instead of wrapping them in a layout
 * of its own.
 */
@Composable
private fun RowIconAndText(icon: ImageVector, title: String, subtitle: String, modifier: Modifier) {
    Icon(icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(12.dp))
    Column(modifier = modifier) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The 16.dp inset matches the rows' horizontal padding, so the divider lines up with their
 * content.
 */
@Composable
fun SettingDivider() {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
}

/** 刷新图标；加载中换成小转圈。 */
@Composable
fun RefreshIcon(loading: State<Boolean>) {
    // While loading is true, an 18.dp spinner replaces the icon.
    if (loading.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Rounded.Refresh, contentDescription = "刷新余额")
    }
}
