// Stand-in for the app's native core (resolving proxy, CA, name checks), which is not part of this
// project: a Robolectric shadow of SiteBrowser's external funs. Its caller sets the browsing config
// and registers handshake hosts and verdicts; every report the browser sends is kept, in order.
package io.namebase.wallet.stubs

import io.namebase.wallet.SiteBrowser
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SiteBrowser::class)
class NativeCore {
    /** One nativeNavigated call, or one nativeFailed call when [failure] is set. */
    data class Report(
        val url: String,
        val navigationId: Long,
        val loading: Boolean,
        val verified: Boolean,
        val blocked: Boolean,
        val canGoBack: Boolean,
        val canGoForward: Boolean,
        val failure: String? = null,
    )

    @Implementation
    fun nativeAttach() {
        attachCount += 1
    }

    @Implementation
    fun nativeBrowsingConfig(): String {
        if (!configReadable) return ""
        val config = JSONObject()
        proxyPort?.let { config.put("proxyPort", it) }
        caCertPath?.let { config.put("caCertPath", it) }
        return config.toString()
    }

    @Implementation
    fun nativeFailed(url: String, reason: String, navigationId: Long, canGoBack: Boolean, canGoForward: Boolean) {
        reports += Report(url, navigationId, false, false, false, canGoBack, canGoForward, reason)
    }

    @Implementation
    fun nativeNavigated(
        url: String,
        verified: Boolean,
        blocked: Boolean,
        canGoBack: Boolean,
        canGoForward: Boolean,
        loading: Boolean,
        navigationId: Long,
    ) {
        reports += Report(url, navigationId, loading, verified, blocked, canGoBack, canGoForward)
    }

    @Implementation
    fun nativeIsHandshakeHost(host: String): Boolean = host in handshakeHosts

    @Implementation
    fun nativeVerdictFor(url: String): Int = verdicts[url] ?: 0

    companion object {
        var attachCount = 0
        /** Left out of the config while null. */
        var proxyPort: Int? = null
        var caCertPath: String? = null
        /** A caller turns this off to play a core whose config cannot be read. */
        var configReadable = true
        val handshakeHosts = mutableSetOf<String>()
        val verdicts = mutableMapOf<String, Int>()
        val reports = mutableListOf<Report>()
    }
}
