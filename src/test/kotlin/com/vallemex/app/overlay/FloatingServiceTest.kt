/*
 * Tests the overlay switch on the settings screen and FloatingService, which shows a floating
 * bubble and a notification and solves captured screens. openSettings sets the overlay permission,
 * writes settings, launches and opens the settings screen, where the switch is the first
 * toggleable node after its title. The consent test follows the whole path: switch, screen-capture
 * consent, start intent, service with notification and bubble. It then stops the service both
 * through stopService and through the notification action. Every service built by service() is
 * destroyed in tearDown, ignoring errors.
 */
package com.vallemex.app.overlay

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.vallemex.app.AppTestBase
import com.vallemex.app.R
import com.vallemex.app.ai.Prompts
import com.vallemex.app.data.SessionStatus
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class FloatingServiceTest : AppTestBase() {
    private val services = mutableListOf<ServiceController<FloatingService>>()

    @After
    fun tearDown() {
        services.forEach { runCatching { it.destroy() } }
    }

    private fun service(intent: Intent = Intent(app, FloatingService::class.java)) =
        Robolectric.buildService(FloatingService::class.java, intent).create().startCommand(0, 1).also { services += it }

    private fun windowViews(s: FloatingService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * Depth-first; Buttons, themselves TextViews, are left out so only shown text is compared.
     */
    private fun textViews(v: View): List<TextView> = if (v is ViewGroup) (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it !is Button })

    /** The Switch (toggleable node) that follows the "悬浮窗答题" title. */
    private fun overlaySwitch() = nodes().let { all ->
        val title = all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "悬浮窗答题" } == true }
        // Nodes come in tree order, so this is the switch after the title; first throws if none
        // follows.
        all.drop(title + 1).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    }

    private fun toggleOverlay() {
        overlaySwitch().config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun openSettings(overlay: Boolean): Activity {
        ShadowSettings.setCanDrawOverlays(overlay)
        writeSettings()
        val controller = launch()
        waitFor("新题目")
        click("设置")
        waitFor("悬浮窗答题")
        return controller.get()
    }

    /**
     * Looked up again on each call, so waitUntil sees the current state.
     */
    private fun switchState() = overlaySwitch().config[SemanticsProperties.ToggleableState]

    @Test
    fun withoutOverlayPermissionTheSwitchOpensThePermissionPage() {
        val activity = openSettings(overlay = false)
        assertTrue(has("需要「显示在其他应用上层」权限"))
        toggleOverlay()
        // Without permission the toggle opens the overlay-permission page for this package, and no
        // service starts.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started?.action)
        assertEquals("package:${app.packageName}", started.dataString)
        assertFalse(FloatingService.running.value)
    }

    @Test
    fun consentStartsTheServiceWhichShowsBubbleAndNotificationAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = openSettings(overlay = true)
        toggleOverlay()
        // With permission the toggle asks for screen-capture consent for a result, which the test
        // answers with RESULT_OK.
        val consent = shadowOf(activity).nextStartedActivityForResult ?: error("no screen-capture consent")
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        idle()
        // The consent result starts FloatingService with the result code in EXTRA_RESULT_CODE.
        val start = shadowOf(app).nextStartedService
        assertEquals(FloatingService::class.java.name, start?.component?.className)
        assertEquals(Activity.RESULT_OK, start.getIntExtra(FloatingService.EXTRA_RESULT_CODE, 0))

        // Built from that recorded intent, as the system would deliver it.
        val controller = service(start)
        val s = controller.get()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.floating_notification_title), "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}")
        assertEquals(app.getString(R.string.floating_notification_text), "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        assertTrue(windowViews(s).any { it.contentDescription == "悬浮球" })
        assertTrue(FloatingService.running.value)
        // The switch follows the running service, so it is polled.
        waitUntil("switch on") { switchState() == ToggleableState.On }
        click("返回")
        waitFor("悬浮球运行中")

        // Switching off calls stopService.
        click("设置")
        waitFor("悬浮窗答题")
        toggleOverlay()
        // Robolectric only records the stop, so the same live instance serves the action check
        // next.
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)

        // The notification's stop action makes the service stop itself.
        val action = n.actions.single()
        assertEquals(app.getString(R.string.floating_notification_stop), action.title.toString())
        // The PendingIntent's shadow gives the intent a tap would send.
        val stop = shadowOf(action.actionIntent).savedIntent
        assertEquals(FloatingService.ACTION_STOP, stop.action)
        s.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(s).isStoppedBySelf)
        // stopSelf only marks the shadow, so the service is destroyed by hand; clearing services
        // keeps tearDown from destroying it twice.
        controller.destroy()
        services.clear()
        // Destroying clears running and removes the bubble window.
        assertFalse(FloatingService.running.value)
        assertTrue(windowViews(s).none { it.contentDescription == "悬浮球" })
        // The settings screen, still open, follows the service back to off.
        waitUntil("switch off") { switchState() == ToggleableState.Off }
    }

    @Test
    fun capturedScreenIsSolvedWithOverlayHintAndShownInPopup() {
        // The flash model is listed as image-capable, so the captured screen is not refused.
        writeSettings("""{"apiKey":"$KEY","activeModel":"deepseek-flash","models":[{"id":"deepseek-flash","supportsImage":true}]}""")
        // Started without capture consent; the bitmap goes straight to onCaptured.
        val s = service().get()
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.WHITE)
                drawText("1. 12 + 30 = ?", 20f, 100f, Paint().apply { color = Color.BLACK; textSize = 28f })
            }
        }
        val id = s.onCaptured(bitmap)!!
        val store = app.container.sessionStore
        waitUntil("session done") { store.get(id)?.status in listOf(SessionStatus.DONE, SessionStatus.ERROR) }
        val session = store.get(id)!!
        assertEquals(session.errorMessage, SessionStatus.DONE, session.status)
        assertTrue(session.fromOverlay)
        assertEquals(1, session.images.size)
        // Overlay sessions carry Prompts.OVERLAY_HINT in the first request's system prompt.
        assertTrue(stub.messages.first()["system"]!!.jsonPrimitive.content.contains(Prompts.OVERLAY_HINT))
        // popupText returns the whole answer for this session, and that is what the popup must
        // show.
        assertTrue(session.answer.isNotBlank() && session.answer == FloatingService.popupText(session))
        waitUntil("popup shows answer") {
            // Every service window but the bubble is searched for a TextView whose text equals the
            // answer.
            windowViews(s).filter { it.contentDescription != "悬浮球" }.flatMap(::textViews).any { it.text.toString() == session.answer }
        }
    }
}
