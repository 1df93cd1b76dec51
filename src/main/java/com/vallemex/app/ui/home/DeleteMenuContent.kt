/*
 * Supplies one dropdown menu entry that first closes the menu and then runs the delete callback.
 * It is an invokable class, so the entry is composed by calling the instance inside a menu's
 * ColumnScope.
 */
package com.vallemex.app.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DeleteMenuContent(
    private val menuOpen: MutableState<Boolean>,
    private val onDelete: () -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The click lambda is remembered with onDelete as its key, so passing a new callback
        // rebuilds the lambda.
        DropdownMenuItem(
            text = { Text("删除") },
            onClick = remember<() -> Unit>(onDelete) {
                {
                    menuOpen.value = false
                    onDelete()
                }
            },
            leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null) }
        )
    }
}
