/*
 * Builds the app's navigation graph and runs an update check alongside it. The start route is
 * setup when the saved API key is blank, otherwise home. Each screen receives the shared container
 * and moves between routes through navController callbacks. A check runs automatically 900 ms
 * after first composition and can be rerun from settings. Both paths share the checkingUpdate,
 * pendingUpdate and dialogVisible state, and a newer version found by either one opens the update
 * dialog drawn over the graph.
 */
package com.vallemex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.vallemex.app.BuildConfig
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.UpdateChecker
import com.vallemex.app.data.UpdateInfo
import com.vallemex.app.ui.ask.AskScreen
import com.vallemex.app.ui.home.HomeScreen
import com.vallemex.app.ui.session.SessionScreen
import com.vallemex.app.ui.settings.DeepSeekSettingsScreen
import com.vallemex.app.ui.settings.SettingsScreen
import com.vallemex.app.ui.setup.SetupScreen
import com.vallemex.app.ui.update.UpdateDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/** Home-first navigation. Setup only appears when no API key is saved. */
@Composable
fun AppNav(container: AppContainer) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Picks the start route: setup only when the saved API key is empty or whitespace.
    val needSetup = container.settingsStore.settings.value.apiKey.isBlank()
    var checkingUpdate by remember { mutableStateOf(false) }
    var pendingUpdate by remember { mutableStateOf<UpdateInfo?>(null) }
    // The dialog is hidden by this flag rather than by clearing pendingUpdate, so dismissing it
    // leaves the found update stored.
    var dialogVisible by remember { mutableStateOf(false) }

    fun openDownload(info: UpdateInfo) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }.onFailure {
            Toast.makeText(context, "无法打开下载页面：${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    fun checkUpdate(manual: Boolean) {
        // Ignores a second call while a check is in flight, so a manual tap during the automatic
        // check does nothing.
        if (checkingUpdate) return
        checkingUpdate = true
        scope.launch {
            val result = UpdateChecker.check()
            checkingUpdate = false
            // Only a newer version opens the dialog; being up to date or failing is reported only
            // for manual checks, so the automatic startup check stays silent.
            result.onSuccess { info ->
                if (UpdateChecker.isNewer(info)) {
                    pendingUpdate = info
                    dialogVisible = true
                } else if (manual) {
                    Toast.makeText(context, "已是最新版本 ${BuildConfig.VERSION_NAME}", Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                // Error text is cut to 80 characters, and a null message falls back to a fixed
                // network-error text.
                if (manual) Toast.makeText(context, "检查更新失败：${it.message?.take(80) ?: "网络错误"}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Keyed on Unit, so it runs once when AppNav enters composition; the 900 ms delay postpones
    // the startup check.
    LaunchedEffect(Unit) {
        delay(900)
        checkUpdate(manual = false)
    }

    NavHost(
        navController = navController,
        startDestination = if (needSetup) "setup" else "home",
    ) {
        composable("setup") {
            // Inclusive popUpTo removes setup from the back stack, so Back from home leaves the
            // app instead of returning to setup.
            SetupScreen(container) { navController.navigate("home") { popUpTo("setup") { inclusive = true } } }
        }
        composable("home") {
            HomeScreen(
                container = container,
                onOpenSession = { id -> navController.navigate("session/$id") },
                onNewQuestion = { navController.navigate("ask") },
                onOpenSettings = { navController.navigate("settings") },
            )
        }
        composable("ask") {
            AskScreen(
                container = container,
                onBack = { navController.popBackStack() },
                onStarted = { id ->
                    navController.navigate("session/$id") { popUpTo("home") }
                },
                onSettings = { navController.navigate("settings") { launchSingleTop = true } },
            )
        }
        composable(
            "session/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStackEntry ->
            val id = backStackEntry.arguments?.getString("id") ?: ""
            // A missing id argument reaches SessionScreen as an empty string.
            SessionScreen(
                container = container,
                sessionId = id,
                onBack = { navController.popBackStack() },
                onSettings = { navController.navigate("settings") },
            )
        }
        composable("settings") {
            // checkingUpdate is passed in so the settings screen can see whether a check is
            // already running.
            SettingsScreen(
                container = container,
                onBack = { navController.popBackStack() },
                onOpenDeepSeekSettings = { navController.navigate("deepseek") },
                onCheckUpdate = { checkUpdate(manual = true) },
                checkingUpdate = checkingUpdate,
            )
        }
        composable("deepseek") {
            DeepSeekSettingsScreen(
                container = container,
                onBack = { navController.popBackStack() },
            )
        }
    }

    // Drawn after NavHost, so it appears above the current screen while an update is pending and
    // not dismissed.
    pendingUpdate?.let { info ->
        if (dialogVisible) {
            UpdateDialog(
                info = info,
                onDismiss = { dialogVisible = false },
                onDownload = {
                    dialogVisible = false
                    openDownload(info)
                },
            )
        }
    }
}
