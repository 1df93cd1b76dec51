/*
 * Invoking removes the first entry equal to path from the shared list.
 */
package com.vallemex.app.ui.ask

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveImageAction(private val images: SnapshotStateList<String>, private val path: String) : () -> Unit {
    override fun invoke() { images.remove(path) }
}
