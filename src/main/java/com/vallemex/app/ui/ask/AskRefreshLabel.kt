/*
 * Builds the refresh button label: while modelRefreshing is true, a small spinner and a gap come
 * before the fixed text; otherwise only the text shows.
 */
package com.vallemex.app.ui.ask

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AskRefreshLabel(modelRefreshing: MutableState<Boolean>) {
    // Reading .value here recomposes the label whenever the flag changes.
    if (modelRefreshing.value) {
        CircularProgressIndicator(
            Modifier.size(14.dp),
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(6.dp))
    }
    Text("刷新列表")
}
