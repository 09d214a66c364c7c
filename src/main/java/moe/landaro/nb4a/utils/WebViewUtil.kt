package moe.landaro.nb4a.utils

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

object WebViewUtil {

    /**
     * Logs a failed page load. Only the main frame is reported, and the text goes through
     * LogRedactor because panel URLs and errors may carry credentials.
     */
    fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            Log.w("WebView", LogRedactor.redact("${error.errorCode} ${error.description}: ${request.url}"))
        }
    }
}
