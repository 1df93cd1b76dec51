/*
 * Imports a captured picture on the IO dispatcher, adds the resulting path to the shared image
 * list, and sets the importing flag around that work.
 */
package com.vallemex.app.ui.ask

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.AppSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AskTakePicture(
    private val images: SnapshotStateList<String>,
    private val importing: MutableState<Boolean>,
    private val container: AppContainer,
    private val file: File,
    private val settings: State<AppSettings>,
) {
    suspend operator fun invoke() {
        importing.value = true
        val path = withContext(Dispatchers.IO) {
            AskImportPath(container, file, settings).invoke()
        }
        // A null path adds nothing, but the flag still resets below and the temp file is still
        // deleted.
        if (path != null) images.add(path)
        importing.value = false
        // The captured temp file is no longer needed once imported
        runCatching { file.delete() }
    }
}
