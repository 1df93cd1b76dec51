/*
 * Invoking stores this path in viewerPath, recomposing anything that reads it.
 */
package com.vallemex.app.ui.ask

import androidx.compose.runtime.MutableState

internal class ViewImageAction(private val path: String, private val viewerPath: MutableState<String>) : () -> Unit {
    override fun invoke() { viewerPath.value = path }
}
