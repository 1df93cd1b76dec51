/*
 * Runs as a foreground service that keeps a draggable bubble above other apps. When the bubble is
 * tapped, the service grabs one screen frame through the MediaProjection passed in the start
 * intent. That frame is stored as an image, put into a new session and handed to container.engine
 * for analysis. followSession then mirrors the session's status and answer into a popup window.
 * The fields bubble, popup, popupJob and projection hold the view and capture state between calls,
 * and the companion's running flow tells screens whether the service is active.
 */
package com.vallemex.app.overlay

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.vallemex.app.App
import com.vallemex.app.R
import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.Session
import com.vallemex.app.data.SessionStatus
import com.vallemex.app.util.PageSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 悬浮窗答题服务（前台服务）：在其他应用上层显示悬浮球，点击后通过用户授权的
 * MediaProjection 截一帧屏幕，保存为会话图片并开始识别，再用弹窗跟随显示答案。
 */
class FloatingService : Service() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. The Main dispatcher is
     * used because the collectors update overlay views. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * ImageReader callbacks and virtual display events are posted to the main looper, so frame
     * handling and view changes stay on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var container: AppContainer
    private lateinit var windowManager: WindowManager
    /**
     * Stays null until a projection token arrives and getMediaProjection succeeds; without it,
     * captureOnce only shows a message in the popup.
     */
    private var projection: MediaProjection? = null
    private var bubble: View? = null
    private var popup: View? = null
    /**
     * The coroutine that copies one session into the popup. It is replaced on each capture and
     * cancelled when the popup closes.
     */
    private var popupJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        container = (application as App).container
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This branch handles the stop action from the notification, which ends the service
        // without going back into the foreground.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Runs on every start because a service launched with startForegroundService has to enter
        // the foreground promptly. The projection is requested only after this call.
        startInForeground()
        val data = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_DATA, Intent::class.java) }
        // A projection is created only once, so later starts keep the existing one even if they
        // carry new data. If getMediaProjection throws, the projection stays null.
        if (projection == null && data != null) {
            val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            projection = runCatching {
                manager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data)
            }.getOrNull()
        }
        // This check keeps a repeated start from adding a second bubble.
        if (bubble == null) addBubble()
        _running.value = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The running flag clears first. Then the views are removed and the projection is stopped,
        // and the scope is cancelled last so no popup collector outlives the service.
        _running.value = false
        // removeView throws for a view that is no longer attached, so the failure is swallowed.
        bubble?.let { runCatching { windowManager.removeView(it) } }
        bubble = null
        closePopup()
        projection?.stop()
        projection = null
        scope.cancel()
        super.onDestroy()
    }

    private fun startInForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O; on older versions the builder ignores
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.floating_channel_name), NotificationManager.IMPORTANCE_LOW)
            channel.description = getString(R.string.floating_channel_desc)
            manager.createNotificationChannel(channel)
        }
        // Request code 1 with FLAG_UPDATE_CURRENT means repeated starts reuse one PendingIntent.
        // The stop intent comes back to onStartCommand as ACTION_STOP.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, FloatingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_solve)
            .setContentTitle(getString(R.string.floating_notification_title))
            .setContentText(getString(R.string.floating_notification_text))
            .setOngoing(true)
            .addAction(0, getString(R.string.floating_notification_stop), stop)
            .build()
        // The foreground service type argument is only available from Android Q, and this service
        // declares the media projection type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The bubble is not focusable, so key input stays with the app underneath. The popup uses
     * FLAG_NOT_TOUCH_MODAL, so it can take focus while touches outside it still reach other
     * windows. With gravity TOP|START, x and y are offsets from the top-left corner.
     */
    private fun overlayParams(width: Int, height: Int, focusable: Boolean = false) = WindowManager.LayoutParams(
        width, height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        if (focusable) WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    @SuppressLint("ClickableViewAccessibility")
    private fun addBubble() {
        val settings = container.settingsStore.settings.value
        // bubbleSizeDp is converted to pixels; for example, 56 dp at density 3 gives a 168-px
        // square.
        val size = (settings.bubbleSizeDp * resources.displayMetrics.density).toInt()
        // The bubble starts at the left edge, one third of the way down the screen.
        val params = overlayParams(size, size).apply { x = 0; y = resources.displayMetrics.heightPixels / 3 }
        val view = TextView(this).apply {
            text = "解"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            contentDescription = "悬浮球"
            alpha = settings.bubbleAlpha
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF1E88E5.toInt()) }
        }
        // 拖动移动悬浮球；几乎没有位移的抬起算点击
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        // Each move sets the window to its starting position plus the finger's total travel since
        // the press, so rounding errors do not build up.
        view.setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = params.x; startY = params.y }
                MotionEvent.ACTION_MOVE -> {
                    params.x = startX + (e.rawX - downX).toInt()
                    params.y = startY + (e.rawY - downY).toInt()
                    runCatching { windowManager.updateViewLayout(v, params) }
                }
                // Example: a release 5 px right and 3 px down is under TAP_SLOP 12 and counts as a
                // click, while a 20-px drag does not.
                MotionEvent.ACTION_UP -> if (abs(e.rawX - downX) < TAP_SLOP && abs(e.rawY - downY) < TAP_SLOP) v.performClick()
            }
            // Returning true consumes every event, so the click listener fires only through
            // performClick.
            true
        }
        view.setOnClickListener { captureOnce() }
        windowManager.addView(view, params)
        bubble = view
    }

    /** 隐藏悬浮球后截一帧屏幕，交给 [onCaptured]。 */
    private fun captureOnce() {
        val mp = projection ?: return showPopupText("没有录屏授权，请在设置里重新打开悬浮窗答题。")
        // The bubble is hidden so it does not appear in the captured frame; it is shown again once
        // the frame arrives.
        bubble?.visibility = View.INVISIBLE
        val metrics = resources.displayMetrics
        // A buffer of two images lets acquireLatestImage drop an older frame.
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        // The display is declared before the listener so the callback can release it. The callback
        // runs on the main handler, so it cannot run before captureOnce has returned and assigned
        // the display.
        var display: VirtualDisplay? = null
        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            val plane = image.planes[0]
            // A row can hold padding past the image width. The bitmap therefore gets
            // rowStride/pixelStride columns so copyPixelsFromBuffer sees a matching size. Example:
            // rowStride 4416 with pixelStride 4 gives 1104 columns for a 1080-px-wide screen.
            val rowPixels = plane.rowStride / plane.pixelStride
            val full = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
            full.copyPixelsFromBuffer(plane.buffer)
            image.close()
            // Only one frame is needed, so the listener is removed and the display and reader are
            // released right after the first image.
            r.setOnImageAvailableListener(null, null)
            display?.release()
            r.close()
            val bitmap = Bitmap.createBitmap(full, 0, 0, image.width, image.height)
            bubble?.visibility = View.VISIBLE
            onCaptured(bitmap)
        }, main)
        // AUTO_MIRROR copies the default display's content into the reader surface at the screen's
        // size and density.
        display = mp.createVirtualDisplay(
            "screen-capture", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, main,
        )
    }

    /** 截图 → 存图 → 新建会话并开始识别 → 弹窗跟随会话。返回会话 id。 */
    fun onCaptured(bitmap: Bitmap): String? {
        // The frame is written as a lossless PNG to a temporary capture file. It is then imported
        // through importPath so it gets the same scaling and JPEG format as other images. The
        // temporary file is deleted whether or not the import succeeded.
        val capture = container.imageStore.newCaptureFile()
        capture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val path = container.imageStore.importPath(capture.absolutePath, container.settingsStore.settings.value.imageMaxEdge)
        runCatching { capture.delete() }
        if (path == null) {
            showPopupText("截图保存失败")
            return null
        }
        val session = Session(title = "截屏题目", images = listOf(path), fromOverlay = true)
        // The session is upserted before startAnalyze is called, so it is already in the store
        // when analysis starts.
        container.sessionStore.upsert(session, immediate = true)
        container.engine.startAnalyze(session.id, fromOverlay = true)
        followSession(session.id)
        return session.id
    }

    /**
     * Each emission of the session list is mapped to this session's popup text.
     * distinctUntilChanged skips repeats, and a missing session maps to null, which leaves the
     * popup unchanged. Cancelling the previous job keeps an earlier capture from overwriting the
     * popup.
     */
    private fun followSession(sessionId: String) {
        showPopupText("正在识别题目…")
        popupJob?.cancel()
        popupJob = scope.launch {
            container.sessionStore.sessions
                .map { list -> list.firstOrNull { it.id == sessionId }?.let(::popupText) }
                .distinctUntilChanged()
                .collect { text -> if (text != null) showPopupText(text) }
        }
    }

    private fun showPopupText(text: String) {
        // The popup is found by the text view's tag. If a popup is already shown, only its text
        // changes; a new window is built only when there is none.
        val existing = popup?.findViewWithTag<TextView>(POPUP_TEXT_TAG)
        if (existing != null) {
            existing.text = text
            return
        }
        val pad = (12 * resources.displayMetrics.density).toInt()
        val body = TextView(this).apply {
            tag = POPUP_TEXT_TAG
            this.text = text
            textSize = 15f
            setTextColor(Color.BLACK)
            setTextIsSelectable(true)
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply { cornerRadius = pad.toFloat(); setColor(Color.WHITE) }
            // The ScrollView gets height 0 with weight 1, so it takes whatever height the close
            // button leaves.
            addView(ScrollView(this@FloatingService).apply { addView(body) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(Button(this@FloatingService).apply { this.text = "关闭"; setOnClickListener { closePopup() } })
        }
        val metrics = resources.displayMetrics
        // The popup covers 90% of the width and 50% of the height. Example: on a 1080-px screen it
        // is 972 px wide at x 54, which leaves 54 px on each side.
        val params = overlayParams((metrics.widthPixels * 0.9).toInt(), (metrics.heightPixels * 0.5).toInt(), focusable = true)
            .apply { x = metrics.widthPixels / 20; y = metrics.heightPixels / 4 }
        windowManager.addView(layout, params)
        popup = layout
    }

    private fun closePopup() {
        // Following stops before the view is removed, so no late emission can recreate the popup.
        popupJob?.cancel()
        popupJob = null
        popup?.let { runCatching { windowManager.removeView(it) } }
        popup = null
    }

    companion object {
        private const val CHANNEL_ID = "floating"
        private const val NOTIFICATION_ID = 7
        private const val TAP_SLOP = 12f
        private const val POPUP_TEXT_TAG = "popup_text"
        const val ACTION_STOP = "com.vallemex.app.overlay.STOP"
        const val EXTRA_RESULT_CODE = "result_code"
        const val EXTRA_DATA = "projection_data"

        /**
         * The flag lives in the companion, so screens can observe it without binding. It is set in
         * onStartCommand and cleared in onDestroy.
         */
        private val _running = MutableStateFlow(false)
        /** 服务是否在运行（设置页开关与首页标识读取）。 */
        val running: StateFlow<Boolean> = _running.asStateFlow()

        /**
         * resultCode and data are the result of the screen-capture permission request;
         * onStartCommand reads them back to build the projection.
         */
        fun start(context: Context, resultCode: Int, data: Intent) {
            val intent = Intent(context, FloatingService::class.java)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingService::class.java))
        }

        /** 弹窗文字：状态，完成后是答案；多题时提示打开应用选择。 */
        fun popupText(session: Session): String = when (session.status) {
            SessionStatus.DONE -> session.answer
            SessionStatus.ERROR -> session.errorMessage
            SessionStatus.WAITING_CHOICE -> "检测到 ${session.detected.size} 道题，请打开应用选择要解答的题目。"
            // While solving, any answer text gathered so far follows the status line.
            SessionStatus.SOLVING -> PageSpec.statusText(session) + "\n\n" + session.answer
            else -> PageSpec.statusText(session)
        }
    }
}
