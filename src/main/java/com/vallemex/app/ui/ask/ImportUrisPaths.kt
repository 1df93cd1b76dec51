package com.vallemex.app.ui.ask

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.AppSettings

// Imports each URI into the image store; URIs that fail to import are skipped.
internal suspend fun importUrisPaths(
    uris: List<Uri>,
    container: AppContainer,
    context: Context,
    settings: State<AppSettings>,
): List<String> =
    uris.mapNotNull { uri ->
        runCatching {
            // imageMaxEdge is read per URI. Results keep input order, but failed entries are
            // dropped, so indices may not match uris.
            container.imageStore.importUri(
                context,
                uri,
                settings.value.imageMaxEdge,
            )
        }.getOrNull()
    }
