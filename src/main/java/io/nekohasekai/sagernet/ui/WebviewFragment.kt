/*
 * Shows a dashboard web panel in a WebView inside a toolbar fragment. A configured URL on a
 * loopback `/ui` path is treated as a managed panel: `refreshPanel` loads bootstrap HTML with a
 * base URL on the API origin and records that origin in `panelOrigin`. `shouldInterceptRequest`
 * then answers every request to that origin from files under the app's `yacd` directory. Any other
 * URL is loaded straight from the network. `panelClosed` records that the WebView was destroyed,
 * so later refreshes and view teardown leave it alone.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutWebviewBinding
import moe.landaro.nb4a.utils.WebViewUtil
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLConnection

class WebviewFragment : ToolbarFragment(R.layout.layout_webview), Toolbar.OnMenuItemClickListener {

    /**
     * True once the current WebView has been destroyed. `refreshPanel` and `onDestroyView` both
     * check it, and `onViewCreated` resets it for each new view.
     */
    private var panelClosed = false
    @Volatile
    private var panelOrigin: String? = null

    /**
     * Builds an empty-bodied reply for refused requests. The reason phrase is "Unavailable"
     * whatever the code is, whether 404 or 503.
     */
    private fun panelResponse(code: Int): WebResourceResponse {
        val headers = mapOf(
            "Cache-Control" to "no-store",
            "Content-Security-Policy" to "worker-src 'none'; child-src 'none'; object-src 'none'; base-uri 'none'; frame-ancestors 'none'",
            "Referrer-Policy" to "no-referrer",
        )
        return WebResourceResponse(
            "text/plain",
            "UTF-8",
            code,
            "Unavailable",
            headers,
            ByteArrayInputStream(ByteArray(0)),
        )
    }

    /**
     * Maps a request path onto `filesDir/yacd`. `/ui` and `/ui/` become `index.html`, and
     * `/ui/assets/app.js` becomes `yacd/assets/app.js`. `/uix` fails the prefix check and
     * `/ui/../x` canonicalizes outside the root, so both get 404.
     */
    private fun privatePanelFile(uri: Uri): WebResourceResponse {
        return try {
            val path = uri.path.orEmpty()
            if (path != "/ui" && !path.startsWith("/ui/")) return panelResponse(404)
            val root = File(SagerNet.application.filesDir, "yacd").canonicalFile
            val relativePath = path.removePrefix("/ui").trimStart('/').ifEmpty { "index.html" }
            val file = File(root, relativePath).canonicalFile
            // Only serve regular files inside the local panel directory
            if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return panelResponse(404)
            // For example, "App.JS" gives "js", and a name with no dot gives "", which falls
            // through to the name-based guess.
            val extension = file.name.substringAfterLast('.', "").lowercase()
            val mimeType = when (extension) {
                "html" -> "text/html"
                "js", "mjs" -> "application/javascript"
                "css" -> "text/css"
                else -> URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            }
            WebResourceResponse(
                mimeType,
                "UTF-8",
                200,
                "OK",
                mapOf(
                    "Cache-Control" to "no-store",
                    "Content-Security-Policy" to "worker-src 'none'; child-src 'none'; object-src 'none'; base-uri 'none'; frame-ancestors 'none'",
                    "Referrer-Policy" to "no-referrer",
                ),
                file.inputStream(),
            )
        } catch (_: Exception) {
            // Any failure, such as an unreadable file or a bad path, is reported as 404 rather
            // than thrown into WebView.
            panelResponse(404)
        }
    }

    lateinit var mWebView: WebView

    /**
     * Skips destroying when the close menu item already did it, so the WebView is never destroyed
     * twice.
     */
    override fun onDestroyView() {
        if (::mWebView.isInitialized && !panelClosed) {
            panelClosed = true
            mWebView.stopLoading()
            mWebView.destroy()
        }
        super.onDestroyView()
    }

    @SuppressLint("CheckResult")
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_set_url -> {
                val text = EditText(context)
                text.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                // Pre-fills the dialog with the current URL so it can be edited rather than
                // retyped.
                text.setText(DataStore.yacdURL)

                MaterialAlertDialogBuilder(requireContext()).apply {
                    setTitle(R.string.set_panel_url)
                    setView(text)
                    setPositiveButton(android.R.string.ok) { _, _ ->
                        DataStore.yacdURL = text.text.toString()
                        // Saves first because `refreshPanel` reads `DataStore.yacdURL` itself.
                        refreshPanel()
                    }
                    setNegativeButton(android.R.string.cancel, null)
                }.show()
            }

            R.id.close -> {
                // Set before destroying because `mWebView` stays initialized, so this flag alone
                // stops later `refreshPanel` or `onDestroyView` calls from touching the destroyed
                // view.
                panelClosed = true
                mWebView.onPause()
                mWebView.removeAllViews()
                mWebView.destroy()
            }
        }
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        panelClosed = false

        toolbar.setTitle(R.string.menu_dashboard)
        toolbar.inflateMenu(R.menu.yacd_menu)
        toolbar.setOnMenuItemClickListener(this)

        val binding = LayoutWebviewBinding.bind(view)

        // This is a static, process-wide setting, so it turns off remote debugging for every
        // WebView in the app.
        WebView.setWebContentsDebuggingEnabled(false)

        mWebView = binding.webview
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.javaScriptEnabled = true
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Returning true consumes the message, so once a managed panel has been loaded,
                // page console output is no longer passed to the default handling.
                return if (panelOrigin != null) true else super.onConsoleMessage(consoleMessage)
            }
        }
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                WebViewUtil.onReceivedError(view, request, error)
            }

            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url
                val activePanelOrigin = panelOrigin?.toUri()
                if (activePanelOrigin != null &&
                    url.scheme == activePanelOrigin.scheme &&
                    url.host == activePanelOrigin.host &&
                    url.port == activePanelOrigin.port
                ) {
                    return if (DataStore.serviceState.connected) privatePanelFile(url) else panelResponse(503)
                }
                return super.shouldInterceptRequest(view, request)
            }
        }

        refreshPanel()
    }

    /**
     * Leads to one of three outcomes: a notice page, the managed bootstrap page, or a plain
     * network load.
     */
    fun refreshPanel() {
        if (::mWebView.isInitialized && !panelClosed) {
            mWebView.stopLoading()
            // A URL that cannot be parsed becomes null here, so it is not managed and is handed to
            // `loadUrl` as typed.
            val configuredUri = runCatching { DataStore.yacdURL.toUri() }.getOrNull()
            // A local panel under /ui is served from app files with injected Clash API credentials
            val managed = configuredUri != null &&
                configuredUri.scheme == "http" &&
                configuredUri.host?.removeSurrounding("[", "]") in listOf("127.0.0.1", "localhost", "::1") &&
                (configuredUri.path == "/ui" || configuredUri.path.orEmpty().startsWith("/ui/"))
            if (managed) {
                // With the service down, no credentials are fetched and `panelOrigin` is left
                // unchanged.
                if (!DataStore.serviceState.connected) {
                    mWebView.loadDataWithBaseURL(
                        null,
                        "<meta charset=\"utf-8\">Start the connection with Clash API enabled, then reopen this panel.",
                        "text/html",
                        "UTF-8",
                        null,
                    )
                    return
                }
                try {
                    val credentials = DataStore.activeClashApi()
                    val html = clashPanelBootstrap(DataStore.yacdURL, credentials)
                    // Assigned before the load starts so the interceptor already recognizes the
                    // page's first subresource requests.
                    panelOrigin = credentials.panelOrigin
                    // Base `origin/ui/` makes relative references such as `assets/x.js` resolve to
                    // `origin/ui/assets/x.js`, which the interceptor serves from local files.
                    mWebView.loadDataWithBaseURL(
                        "${credentials.panelOrigin}/ui/",
                        html,
                        "text/html",
                        "UTF-8",
                        null,
                    )
                } catch (_: Exception) {
                    // Shown when fetching credentials or building the page throws. A null base URL
                    // keeps this notice off the panel origin.
                    mWebView.loadDataWithBaseURL(
                        null,
                        "<meta charset=\"utf-8\">Local panel authentication is unavailable. Check the API and panel settings, then restart the connection.",
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }
                return
            }
            // An unmanaged URL, such as a remote host, https, or a path outside `/ui`, is fetched
            // normally without interception unless it shares a previously recorded panel origin.
            mWebView.loadUrl(DataStore.yacdURL)
        }
    }

}
