/*
 * Renders a rounded eye icon chosen from a shared boolean state held by the caller.
 */
package com.vallemex.app.ui.setup

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class KeyVisibilityIcon(private val keyVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // True shows the crossed-out eye and false the open eye; the null argument gives no
        // content description.
        Icon(if (keyVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, null)
    }
}
