// Stand-in for the WebView provider's proxy override, which Robolectric's WebView lacks: shadows of
// androidx.webkit's WebViewFeature and ProxyControllerImpl. The override is kept for its caller to
// read, and its listener runs on the given executor.
package io.namebase.wallet.stubs

import androidx.webkit.ProxyConfig
import androidx.webkit.WebViewFeature
import androidx.webkit.internal.ProxyControllerImpl
import java.net.URI
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ProxyOverrideFeature {
    companion object {
        /** A caller turns this off to play a WebView without the proxy override. */
        var supported = true

        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = supported && feature == WebViewFeature.PROXY_OVERRIDE
    }
}

@Implements(ProxyControllerImpl::class)
class ProxyOverrideController {
    @Implementation
    fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
        // Like the provider, a rule whose host:port does not parse is refused.
        for (rule in proxyConfig.proxyRules) {
            require(URI("http://${rule.url}").port in 1..65535) { "invalid proxy rule ${rule.url}" }
        }
        armed = proxyConfig
        executor.execute(listener)
    }

    companion object {
        var armed: ProxyConfig? = null
    }
}
