/*
 * Starts the Compose UI. It takes the shared container from App, collects settings in a
 * lifecycle-aware way, and wraps AppNav in the theme named by settings.themeMode, so a theme
 * change recomposes the whole navigation tree.
 */
package com.vallemex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallemex.app.ui.AppNav
import com.vallemex.app.ui.theme.AiQuestionTheme

/** 启动页：在应用主题中显示导航。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast only works when App is registered as the application class; otherwise it throws
        // ClassCastException.
        val container = (application as App).container
        setContent {
            val settings by container.settingsStore.settings.collectAsStateWithLifecycle()
            AiQuestionTheme(settings.themeMode) {
                AppNav(container)
            }
        }
    }
}
