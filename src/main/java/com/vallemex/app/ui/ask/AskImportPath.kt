/*
 * Imports the file into the image store by absolute path, passing the current imageMaxEdge
 * setting, and yields the stored path or null.
 */
package com.vallemex.app.ui.ask

import androidx.compose.runtime.State
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.AppSettings
import java.io.File

class AskImportPath(
    private val container: AppContainer,
    private val file: File,
    private val settings: State<AppSettings>,
) {
    suspend operator fun invoke(): String? =
        container.imageStore.importPath(file.absolutePath, settings.value.imageMaxEdge)
}
