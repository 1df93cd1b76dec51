/*
 * Builds one shared set of stores from the app's files and cache directories, and passes the same
 * settings, session and image store instances into the balance repository, live capture and solver
 * engine.
 */
package com.vallemex.app.data

import android.content.Context

import java.io.File

/**
 * 应用级依赖容器，持有持久化仓库与求解引擎。
 */
class AppContainer(context: Context) {
    /**
     * Keeps only the application context, so the container does not hold the passed-in component.
     */
    private val appContext = context.applicationContext

    val settingsStore = SettingsStore(File(appContext.filesDir, "config/settings.json"))
    val imageStore = ImageStore(
        File(appContext.filesDir, "images"),
        File(appContext.cacheDir, "captures"),
    )
    val sessionStore = SessionStore(File(appContext.filesDir, "sessions"))
    val balance = BalanceRepository(settingsStore)
    val liveCapture = LiveCapture(sessionStore)

    val engine = SolverEngine(settingsStore, sessionStore, imageStore, balance)
}
