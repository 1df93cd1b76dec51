/*
 * Shows a Session in a WebView that loads a bundled asset page and keeps that page in step with
 * the session through JavaScript calls. The factory builds the WebView once and registers a bridge
 * object. The page calls onReady, which sets pageReady on the main thread, so update runs again.
 * Until then update does nothing. After that, update compares the session with PageSyncState and
 * sends either a whole page through setPage or only changed text through setAnswer. Image taps
 * come back through the bridge and link navigation through the WebViewClient, and both go to the
 * caller's callbacks.
 */
package com.vallemex.app.ui.components

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.vallemex.app.data.Session
import com.vallemex.app.util.PageSpec
import org.json.JSONObject

@Composable
fun SessionPageView(
    session: Session,
    darkTheme: Boolean,
    showThinking: Boolean = true,
    modifier: Modifier = Modifier,
    onImageClick: (String) -> Unit = {},
    onLinkClick: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    var pageReady by remember { mutableStateOf(false) }
    // Holds the last values sent to the page across recompositions, so update can skip JavaScript
    // calls when nothing has changed.
    val state = remember { PageSyncState() }
    // The bridge and the WebViewClient are created once, so they read these holders to call the
    // latest lambdas rather than the ones from the first composition.
    val currentOnImageClick = rememberUpdatedState(onImageClick)
    val currentOnLinkClick = rememberUpdatedState(onLinkClick)

    // Exposed to the page script as "AndroidBridge"; callbacks arrive off the main thread.
    val bridge = remember {
        object {
            @JavascriptInterface
            fun onReady() {
                // JavascriptInterface methods run on a WebView background thread, so the Compose
                // state write is posted to the main looper.
                mainHandler.post { pageReady = true }
            }

            @JavascriptInterface
            fun openImage(source: String) {
                mainHandler.post { currentOnImageClick.value(source.removePrefix("file://")) }
            }
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(Color.TRANSPARENT)
                // JavaScript is enabled for the page script and file access for the asset page,
                // while network loads and file-URL cross access stay disabled.
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = false
                    allowFileAccess = true
                    allowContentAccess = false
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false
                    blockNetworkLoads = true
                    blockNetworkImage = true
                    setSupportZoom(false)
                    builtInZoomControls = false
                    displayZoomControls = false
                    textZoom = 100
                    cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                    mediaPlaybackRequiresUserGesture = true
                    useWideViewPort = false
                    loadWithOverviewMode = false
                }
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                addJavascriptInterface(bridge, "AndroidBridge")
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): Boolean {
                        // A request with no URL counts as handled, so nothing loads.
                        val value = request?.url?.toString() ?: return true
                        // Only file: URLs load inside the WebView. Any other URL is reported to
                        // the caller and opened with an ACTION_VIEW intent. runCatching drops
                        // failures such as a missing handler activity, and returning true stops
                        // the WebView from loading it.
                        if (value.startsWith("file:")) return false
                        currentOnLinkClick.value(value)
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value))) }
                        return true
                    }
                }
                loadUrl("file:///android_asset/render/index.html")
            }
        },
        update = { webView ->
            if (!pageReady) return@AndroidView
            if (state.theme != darkTheme) {
                // The theme is sent only when it differs from the last value sent.
                state.theme = darkTheme
                webView.evaluateJavascript("window.setTheme($darkTheme);", null)
            }
            val pageKey = PageSpec.pageKey(session, showThinking)
            val thinkingText = if (showThinking) session.thinking else ""
            if (state.pageKey != pageKey) {
                // A new page key replaces the whole page, so every cached field is reset to match
                // what is sent.
                state.pageKey = pageKey
                state.answer = session.answer
                state.thinking = thinkingText
                state.status = PageSpec.statusText(session)
                state.error = session.errorMessage
                val pageJson = PageSpec.build(session, showThinking = showThinking)
                // JSONObject.quote wraps the built JSON text as a JavaScript string literal, so
                // setPage receives a string and not an object literal.
                webView.evaluateJavascript("window.setPage(${JSONObject.quote(pageJson)});", null)
            } else {
                // The status is derived from the session, so it is recomputed on each pass for the
                // comparison.
                val status = PageSpec.statusText(session)
                if (
                    state.answer != session.answer ||
                    state.thinking != thinkingText ||
                    state.status != status ||
                    state.error != session.errorMessage
                ) {
                    // The cache is updated before sending, so the next update with the same values
                    // sends nothing.
                    state.answer = session.answer
                    state.thinking = thinkingText
                    state.status = status
                    state.error = session.errorMessage
                    val answerJson = JSONObject.quote(session.answer)
                    val statusJson = JSONObject.quote(status)
                    val kindJson = JSONObject.quote(PageSpec.statusKind(session))
                    val metaJson = JSONObject.quote(PageSpec.meta(session))
                    val errorJson = JSONObject.quote(session.errorMessage)
                    val thinkingJson = JSONObject.quote(thinkingText)
                    // Each text value is passed as a quoted string literal. showThinking is
                    // written in as a bare true or false.
                    webView.evaluateJavascript(
                        "window.setAnswer($answerJson,$statusJson,$kindJson,$metaJson,$errorJson,$thinkingJson,$showThinking);",
                        null,
                    )
                }
            }
        },
    )
}
