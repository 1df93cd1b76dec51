/*
 * Lays out the settings screen as three bordered cards: account and output, the floating overlay,
 * and the update check. Overlay permission is held in remembered state and read again on every
 * ON_RESUME, because the user grants it on a system page outside the app. Enabling the floating
 * ball is a chain of three steps: first overlay permission, then notification permission on API 33
 * and above, then screen-capture consent. The notification launcher's callback moves on to
 * launchProjection, and the projection launcher starts FloatingService only on RESULT_OK with
 * non-null data. enableFloating walks the same chain and stops after whichever step it has to
 * launch.
 */
package com.vallemex.app.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallemex.app.BuildConfig
import com.vallemex.app.data.AppContainer
import com.vallemex.app.overlay.FloatingService
import com.vallemex.app.ui.components.AppTopBar

/** 设置页：账号与输出、悬浮窗答题、检查更新。 */
@Composable
fun SettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenDeepSeekSettings: () -> Unit,
    onCheckUpdate: () -> Unit,
    checkingUpdate: Boolean,
) {
    val context = LocalContext.current
    val settings = container.settingsStore.settings.collectAsStateWithLifecycle()
    val running = FloatingService.running.collectAsStateWithLifecycle()
    // This is read once when the state is first created. Without the resume observer below, it
    // would stay stale after the user returns from the system permission page.
    val overlayGranted = remember { mutableStateOf(Settings.canDrawOverlays(context)) }

    // 从系统权限页回来时重新读取悬浮窗权限
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. onDispose removes the
    // observer, so it does not outlive the screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) overlayGranted.value = Settings.canDrawOverlays(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // 用户同意录屏后启动悬浮球服务
    val projectionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // If the user declines, the result is not RESULT_OK, or data is null, and nothing is
        // started.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            // The result code and the consent Intent are handed on to the service unchanged.
            FloatingService.start(context, result.resultCode, data)
        }
    }
    // Remembered per launcher, so the same lambda is reused across recompositions and rebuilt only
    // if the launcher changes.
    val launchProjection = remember(projectionLauncher) {
        {
            // createScreenCaptureIntent opens the system's screen-capture consent dialog, and its
            // answer arrives in projectionLauncher.
            val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            projectionLauncher.launch(manager.createScreenCaptureIntent())
        }
    }
    // 通知权限授予后继续申请录屏
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchProjection()
    }

    Scaffold(
        topBar = { AppTopBar(title = "设置", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The account card gets the settings State itself, so it reads fresh values when it
            // recomposes.
            SettingsCard { AccountAndOutputSettings(onOpenDeepSeekSettings, container, settings) }
            SettingsCard { OverlaySettings(context, notificationLauncher, launchProjection, overlayGranted, running) }
            SettingsCard {
                // Disabled while checkingUpdate is true, which blocks repeat taps. The subtitle
                // shows progress text during a check and the version name otherwise.
                SettingRow(
                    icon = Icons.Rounded.SystemUpdate,
                    title = "检查更新",
                    subtitle = if (checkingUpdate) "正在检查…" else "当前版本 ${BuildConfig.VERSION_NAME}",
                    enabled = !checkingUpdate,
                    onClick = onCheckUpdate,
                )
            }
        }
    }
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The caller's content runs inside this Column, so the rows stack vertically in the card.
        Column(content = content)
    }
}

/**
 * 打开悬浮窗答题：依次申请「显示在其他应用上层」权限（打开系统页）、
 * 通知权限（Android 13 起），都具备后请求录屏授权。
 */
fun enableFloating(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    launchProjection: () -> Unit,
) {
    // Without overlay permission, this opens the system page for this package and returns. The
    // user has to come back and start again, because the chain does not resume by itself.
    if (!Settings.canDrawOverlays(context)) {
        // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. runCatching
        // swallows the failure if no activity handles the intent.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
        return
    }
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
    // skip this step.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        // The answer arrives in the launcher's result callback, and the projection step then
        // depends on that callback.
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    // This is reached only when both permissions are already held.
    launchProjection()
}
