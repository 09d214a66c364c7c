/*
 * Produces an HTML page that seeds a web panel's localStorage with the local controller address
 * and secret, then navigates to the panel. The panel URL is checked first: it must be loopback,
 * match the controller, and carry no credential overrides. The values are then JSON-encoded with
 * Gson and embedded in the script. The page's CSP meta tag blocks workers, child frames, plugins,
 * base URLs and framing.
 */
package io.nekohasekai.sagernet.ui

import com.google.gson.Gson
import moe.landaro.nb4a.utils.ClashApiSecretStore
import java.net.URI
import java.net.URLDecoder

const val CLASH_PANEL_CSP =
    "worker-src 'none'; child-src 'none'; object-src 'none'; base-uri 'none'; frame-ancestors 'none'"

/**
 * Builds a page that stores the local API endpoint and secret in the panel's storage
 * and then redirects to the requested panel path on the private panel origin.
 */
fun clashPanelBootstrap(panelUrl: String, credentials: ClashApiSecretStore.Credentials): String {
    require(ClashApiSecretStore.isPanelOrigin(credentials.panelOrigin)) { "Invalid private panel origin" }
    val url = URI(panelUrl)
    val backend = URI("http://${credentials.controller}")
    require(url.scheme == "http" && url.host in listOf("127.0.0.1", "localhost", "[::1]", "::1") &&
        url.host == backend.host && url.port == backend.port && url.rawUserInfo == null &&
        url.rawFragment == null && (url.path == "/ui" || url.path.startsWith("/ui/"))) {
        "Automatic API authentication is only available for the active local built-in panel"
    }
    // A missing query splits into one empty key, which passes; keys are URL-decoded, so a
    // percent-encoded "secret" is still rejected.
    url.rawQuery.orEmpty().split('&').forEach { pair ->
        val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
        require(key !in listOf("secret", "hostname", "port")) {
            "Remove API credential or backend overrides from the panel URL"
        }
    }
    // Gson turns each value into a quoted, escaped JSON string literal that the script uses
    // directly as a JavaScript expression.
    val controllerJson = Gson().toJson("http://${credentials.controller}")
    val secretJson = Gson().toJson(credentials.secret)
    val targetJson = Gson().toJson(credentials.panelOrigin +
        (if (url.path == "/ui") "/ui/" else url.rawPath) +
        (url.rawQuery?.let { "?$it" }.orEmpty()))
    // The script treats unparsable stored state as empty, moves this controller's entry to the
    // front while dropping older entries with the same baseURL, selects index 0, and replaces the
    // current history entry with the target.
    val html = """<!doctype html><meta charset="utf-8"><meta name="referrer" content="no-referrer"><meta http-equiv="Content-Security-Policy" content="$CLASH_PANEL_CSP"><script>
        (()=>{let state={};try{state=JSON.parse(localStorage.getItem('yacd.metacubex.one')||'{}')}catch(e){}
        const baseURL=$controllerJson;const secret=$secretJson;
        const list=Array.isArray(state.clashAPIConfigs)?state.clashAPIConfigs:[];
        state.clashAPIConfigs=[{baseURL,secret,addedAt:Date.now()},...list.filter(x=>x.baseURL!==baseURL)];
        state.selectedClashAPIConfigIndex=0;
        localStorage.setItem('yacd.metacubex.one',JSON.stringify(state));location.replace($targetJson)})();
        </script>"""
    return html.trimIndent()
}
