package io.ellato.sdk

import android.content.Context
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import io.ellato.sdk.util.AppPrefs
import org.json.JSONObject
import java.util.LinkedList
import java.util.Queue

/**
 * Control class for the editor web view.
 */
class StickerWebView(context: Context, val delegate: WebDelegate) : WebView(context) {

    /** javascript interface exposed to the page as AndroidBridge */
    internal inner class JsBridge {

        @JavascriptInterface
        fun camera(action: String?) {
            // JavascriptInterface methods run on a WebView background thread, so delegate calls
            // are posted to the main thread.
            mainHandler.post {
                // Null or unrecognised actions are ignored.
                when (action) {
                    "show" -> delegate.onShow()
                    "stickerRenderCompleted" -> delegate.onRenderCompleted()
                }
            }
        }

        @JavascriptInterface
        fun saveLayers(layers: String?) {
            mainHandler.post {
                // A null layers value from the page is dropped, and the delegate is not called.
                layers?.let { delegate.onSaveLayers(it) }
            }
        }

        @JavascriptInterface
        fun nativeShareSticker(layers: String?) {
            mainHandler.post {
                layers?.let { delegate.onNativeShare(it) }
            }
        }

        @JavascriptInterface
        fun telegramShare(layers: String?) {
            mainHandler.post {
                layers?.let { delegate.onTelegramShare(it) }
            }
        }

        @JavascriptInterface
        fun save(layers: String?) {
            mainHandler.post {
                layers?.let { delegate.onSave(it) }
            }
        }
    }

    /** delegate of editor webview events */
    interface WebDelegate {

        /** called when the page fails to load */
        fun onLoadError()

        /**
         * called with layers string when the page calls saveLayers
         * @param layers layers string
         */
        fun onSaveLayers(layers: String)

        /** called when the page reports the camera action "show" */
        fun onShow()

        /** called when the page reports that sticker rendering completed */
        fun onRenderCompleted()

        /** called with layers when the page requests native sharing */
        fun onNativeShare(layers: String)

        /** called with layers when the page requests telegram sharing */
        fun onTelegramShare(layers: String)

        /** called with layers when the page calls save */
        fun onSave(layers: String)
    }

    /** scripts are queued until the page has loaded and run when this becomes true */
    private var pageLoaded: Boolean = false
        set(value) {
            field = value
            if (value) {
                // The field is already true here, so evaluateScript runs each script instead of
                // queueing it again. Scripts run in the order they were offered.
                while (!pendingJs.isEmpty()) {
                    evaluateScript(pendingJs.poll())
                }
            }
        }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val pendingJs: Queue<String> = LinkedList();

    /**
     * mainHandler and pendingJs are declared above this block, so they are initialised before
     * JsBridge or the client can use them.
     */
    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(JsBridge(), "AndroidBridge")
        // Cached resources are used even when expired, and the network only fills gaps.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Posted so that pageLoaded and the queue change on the main thread. Later
                // finishes find the queue already empty.
                mainHandler.post {
                    pageLoaded = true
                }
            }

            // This overload also fires for failed subresources, so onLoadError can be called more
            // than once per page.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)

                delegate.onLoadError()
            }

            // Used on older API levels, where the request-based overload is not called.
            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)

                delegate.onLoadError()
            }

            // The default handling cancels the load before the delegate is told.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)

                delegate.onLoadError()
            }
        }

        // Loading starts during construction, so scripts sent before the page finishes are queued.
        loadUrl(getBaseUrl())
    }

    /** load javascript with app data into webview runtime */
    fun initApp(model: String) {
        // quote escapes and wraps each string, so ids and models cannot break the literal. For
        // example, id "abc", model "Pixel" and language "en" give App.init("abc:android:Pixel", 2,
        // "en", 1);
        val script = "App.init(${JSONObject.quote("${AppPrefs.getUniqueId(context)}:android:$model")}, 2, ${JSONObject.quote(AppPrefs.getLanguage())}, 1);"
        evaluateScript(script)
    }

    private fun evaluateScript(script: String) {
        if (pageLoaded) {
            // evaluateJavascript exists from KitKat; older devices run the script through a
            // javascript: URL. Results are discarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                super.evaluateJavascript(script, null)
            } else {
                super.loadUrl("javascript:$script")
            }
        } else {
            // The queue is unbounded until the page finishes loading.
            pendingJs.offer(script)
        }
    }

    companion object {
        internal var baseUrl = "https://avatars.example/layer"

        fun getBaseUrl() = baseUrl
    }
}
