package device

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import logging.Logger2

/**
 * Routes the web view through the system's HTTP proxy (`http.proxyHost` / `http.proxyPort`), except
 * for the local server that serves the web app.
 */
class ProxyConfigurator {

    fun configure(context: Context) {
        val host = System.getProperty("http.proxyHost")
        // Without a proxy host, or without WebView proxy-override support, the WebView is left
        // unchanged.
        if (host.isNullOrEmpty() || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return
        val port = System.getProperty("http.proxyPort")
        // Without a port the rule is the host alone; otherwise it takes the form host:port.
        val rule = if (port.isNullOrEmpty()) host else "$host:$port"
        val config = ProxyConfig.Builder().addProxyRule(rule).addBypassRule("127.0.0.1").build()
        // The callback runs on the main thread once the override is in effect.
        ProxyController.getInstance().setProxyOverride(config, ContextCompat.getMainExecutor(context)) {
            Logger2.log(context, "Web view proxy set to $rule")
        }
    }
}
