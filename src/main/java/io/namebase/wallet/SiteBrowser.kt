/*
 * Hosts one WebView in the decor view of the leased Activity, sends its traffic through a
 * process-wide proxy override on a local port, and reports each navigation to native code under an
 * id the caller supplies. Public entry points hop to the UI thread through onUi, which drops the
 * work if the leased Activity has changed or been destroyed. open queues a PendingOpen and creates
 * the surface when needed. loadPending then starts the load, either at once or from the
 * proxy-ready callback. After that, Client callbacks drive shared state (leaving,
 * replacementPending, replacementStarted, pageLoading, currentMainFrameUrl) that decides when the
 * view becomes visible and what is reported. attach must come before open, because create returns
 * null without a leased Activity; detach, or attaching a different Activity, destroys the surface
 * and resets all of that state.
 */
package io.namebase.wallet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.io.File
import java.net.URI
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * The in-app browser: one WebView inside the app's own window.
 *
 * Page requests go through a local resolving proxy (ProxyController). TLS
 * errors are accepted only when all of these hold:
 *
 *  1. the host is a handshake host (`nativeIsHandshakeHost`);
 *  2. the certificate's only error is an untrusted authority;
 *  3. the leaf verifies under the CA anchor named by the browsing config.
 *
 * Every other TLS error cancels the request.
 */
internal object SiteBrowser {
    /**
     * Requested placement in density-independent units. applyFrame multiplies each field by the
     * display density, so a width of 150.5 at density 2.0 becomes 301 pixels.
     */
    data class FrameSpec(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
    )

    /**
     * A navigation requested through open but not started yet. loadPending consumes it, and each
     * path that gives up on it reports it through failed and sets it to null.
     */
    data class PendingOpen(
        val url: String,
        val navigationId: Long,
    )

    /**
     * The single surface: null before create and after destroyOwnedSurface. Client callbacks
     * compare against it to ignore a replaced view.
     */
    internal var webView: WebView? = null
    /**
     * Told whether back is possible and the view is shown. hide and destroyOwnedSurface push
     * false, and destroyOwnedSurface then drops the listener.
     */
    var onCanGoBackChanged: ((Boolean) -> Unit)? = null
    /**
     * CA certificate read from the config's caCertPath, reloaded by every create and retried in
     * onReceivedSslError while it is still null.
     */
    private var anchor: X509Certificate? = null
    /**
     * Becomes true once the override callback has run and is never reset here, so later surfaces
     * skip arming the proxy.
     */
    private var proxyReady = false
    /**
     * True between setProxyOverride and its callback, so a second applyProxy in that window
     * returns early instead of arming twice.
     */
    private var proxyApplying = false
    internal var pendingOpen: PendingOpen? = null
    /**
     * Id of the navigation most recently started by loadPending. Reports for the URL the view is
     * on use it.
     */
    internal var activeNavigationId: Long = 0
    /**
     * Id that was active before the latest loadPending. navigationIdFor falls back to it for URLs
     * that are not the view's URL and have no recorded id.
     */
    private var previousNavigationId: Long = 0
    /**
     * Bumped on every create and every destroy. Each Client keeps the value it was built with, so
     * callbacks from an older client fail isCurrentView.
     */
    private var surfaceGeneration: Long = 0
    private val activityLease = IdentityLease<Activity>()
    /**
     * Map from URL to navigation id, filled by loadPending and navigationIdFor and cleared only on
     * destroy.
     */
    private val navigationIds = mutableMapOf<String, Long>()
    /**
     * Starts true, so a new surface stays GONE until show is called.
     */
    internal var suppressed = true
    /**
     * URL the view was on when loadPending started a different URL. Finish and error callbacks for
     * it are skipped until the new page is revealed.
     */
    internal var leaving: String? = null
    /**
     * Set by loadPending and cleared by reveal, stop, a main-frame error or a failed start. While
     * it is set, show keeps the view INVISIBLE and reveal waits for replacementStarted.
     */
    internal var replacementPending = false
    /**
     * Set once onPageStarted sees a URL other than leaving while a replacement is pending.
     */
    internal var replacementStarted = false
    internal var pageLoading = false
    /**
     * URLs captured by stop, so the error for the cancelled load is not reported as a failure.
     * Every new navigation request clears it.
     */
    internal val stoppedUrls = linkedSetOf<String>()
    /**
     * The main-frame URL being tracked. Callbacks for other URLs are filtered by comparing against
     * it and against view.url.
     */
    internal var currentMainFrameUrl: String? = null
    private var desiredFrame = FrameSpec(0.0, 0.0, 1.0, 1.0)

    /**
     * Converts desiredFrame to pixels and places the view through margins. toInt truncates, so x
     * 10.3 at density 3.0 gives a leftMargin of 30.
     */
    private fun applyFrame(view: WebView) {
        val density = view.resources.displayMetrics.density.toDouble()
        val width = (desiredFrame.width * density).toInt()
        val height = (desiredFrame.height * density).toInt()
        val params = FrameLayout.LayoutParams(width, height)
        params.leftMargin = (desiredFrame.x * density).toInt()
        params.topMargin = (desiredFrame.y * density).toInt()
        view.layoutParams = params
        view.requestLayout()
    }

    // --- surface ------------------------------------------------------------

    // Creates the hidden surface on demand. Call only from the UI thread.
    @SuppressLint("SetJavaScriptEnabled")
    private fun create(): WebView? {
        // With no leased Activity no surface can be built, and open then reports the failure.
        val activity = activityLease.value ?: return null
        val config =
            try {
                // A config that is not valid JSON aborts creation before any view exists.
                JSONObject(nativeBrowsingConfig())
            } catch (t: Throwable) {
                Log.e(TAG, "create: could not read the browsing config", t)
                return null
            }
        // An empty or unreadable path leaves anchor null. If the retry in onReceivedSslError also
        // yields null, every TLS error is cancelled.
        anchor = loadAnchor(config.optString("caCertPath"))
        val webView = WebView(activity)
        // The view starts GONE. Only reveal, show and loadPending change its visibility after
        // this.
        webView.visibility = View.GONE
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportMultipleWindows(false)
        // The generation is bumped before the Client is built, which ties that client to this
        // surface alone.
        surfaceGeneration += 1
        webView.webViewClient = Client(surfaceGeneration)
        this.webView = webView
        (activity.window.decorView as? ViewGroup)?.addView(webView)
        // The frame is applied after the view is added, so the layout params take effect in the
        // decor view.
        applyFrame(webView)
        // optInt yields 0 when proxyPort is missing. applyProxy then fails the pending open,
        // unless the proxy is already armed.
        applyProxy(config.optInt("proxyPort"))
        return webView
    }

    /**
     * Bumps the generation first, so queued callbacks for the old view are ignored, then resets
     * every navigation field to its initial value. Detach and destroy of the old view sit in
     * separate try blocks, so a failed detach still lets destroy run.
     */
    private fun destroyOwnedSurface() {
        surfaceGeneration += 1
        val stale = webView
        webView = null
        pendingOpen = null
        activeNavigationId = 0
        previousNavigationId = 0
        navigationIds.clear()
        suppressed = true
        leaving = null
        replacementPending = false
        replacementStarted = false
        pageLoading = false
        stoppedUrls.clear()
        currentMainFrameUrl = null
        desiredFrame = FrameSpec(0.0, 0.0, 1.0, 1.0)
        // Listeners are told back is unavailable before being dropped, so a new Activity has to
        // register again.
        onCanGoBackChanged?.invoke(false)
        onCanGoBackChanged = null
        if (stale == null) return
        try {
            stale.visibility = View.GONE
            // A plain client replaces Client, so stopLoading during teardown cannot drive the
            // navigation state.
            stale.webViewClient = WebViewClient()
            stale.stopLoading()
            (stale.parent as? ViewGroup)?.removeView(stale)
            stale.removeAllViews()
        } catch (t: Throwable) {
            Log.w(TAG, "could not fully detach the stale browser surface", t)
        }
        try {
            stale.destroy()
        } catch (t: Throwable) {
            Log.w(TAG, "could not destroy the stale browser surface", t)
        }
    }

    // --- proxy --------------------------------------------------------------

    private fun applyProxy(port: Int) {
        // The proxy is armed only once; later surfaces reuse it.
        if (proxyReady || proxyApplying) return
        // Port 0 means the config gave none. The queued open fails rather than loading without the
        // proxy.
        if (port == 0) {
            pendingOpen?.let { failed(it.url, "the resolving proxy is not ready", it.navigationId) }
            pendingOpen = null
            return
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            pendingOpen?.let {
                failed(it.url, "this Android WebView cannot use the resolving proxy", it.navigationId)
            }
            pendingOpen = null
            return
        }
        // Everything goes through the local resolving proxy except the loopback hosts.
        val config =
            ProxyConfig
                .Builder()
                .addProxyRule("127.0.0.1:$port")
                .addBypassRule("localhost")
                .addBypassRule("127.0.0.1")
                .addBypassRule("tauri.localhost")
                .addBypassRule("*.localhost")
                .build()
        // Set before the call, so a reentrant applyProxy returns early.
        proxyApplying = true
        try {
            // The proxy callbacks run on the UI looper.
            val mainHandler = Handler(Looper.getMainLooper())
            // The override applies to every WebView in the process. Its callback runs on the main
            // looper, marks the proxy armed and starts whatever open queued in the meantime.
            ProxyController.getInstance().setProxyOverride(
                config,
                Executor { command -> mainHandler.post(command) },
                Runnable {
                    proxyApplying = false
                    proxyReady = true
                    // webView may be a newer surface than the one that armed the proxy. If it is
                    // null, nothing loads.
                    webView?.let { loadPending(it) }
                },
            )
        } catch (t: Throwable) {
            // proxyReady stays false here, so the next open on a surviving surface tries to arm
            // again.
            proxyApplying = false
            Log.e(TAG, "could not apply the WebView proxy", t)
            pendingOpen?.let {
                failed(it.url, "the resolving proxy could not be configured", it.navigationId)
            }
            pendingOpen = null
        }
    }

    // Loads the pending navigation; called only once the proxy is ready.
    private fun loadPending(webView: WebView) {
        // Returns quietly when nothing is queued, for example when the proxy callback arrives
        // after the open was already loaded or failed.
        val pending = pendingOpen ?: return
        val navigationId = pending.navigationId
        val url = pending.url
        // Cleared before loading, so show and later callbacks no longer see a queued open.
        pendingOpen = null
        stoppedUrls.clear()
        currentMainFrameUrl = url
        // The outgoing id is kept so late callbacks for the old page still report under it (see
        // navigationIdFor).
        previousNavigationId = activeNavigationId
        // For example, open(b, 6) followed by open(a, 7) leaves previous at 6 and active at 7.
        activeNavigationId = navigationId
        // Mapping the URL explicitly replaces any id recorded for it earlier.
        navigationIds[url] = navigationId
        replacementPending = true
        replacementStarted = false
        pageLoading = true
        // INVISIBLE keeps the outgoing page hidden while the surface is shown. It stays GONE while
        // suppressed.
        webView.visibility = if (suppressed) View.GONE else View.INVISIBLE
        try {
            // Comparing with view.url chooses between load and reload. leaving records the
            // outgoing URL so its late callbacks are skipped.
            if (webView.url != url) {
                leaving = webView.url
                webView.loadUrl(url)
            } else {
                // Already on that URL: reload it.
                leaving = null
                webView.reload()
            }
        } catch (t: Throwable) {
            // A failed start undoes the replacement state set above before reporting, so show and
            // reveal do not wait on a load that never began.
            replacementPending = false
            replacementStarted = false
            pageLoading = false
            leaving = null
            Log.e(TAG, "could not start navigation to $url", t)
            failed(url, "the browser could not start that navigation", navigationId)
        }
    }

    /**
     * Captures the current Activity and posts the block to its UI thread. With no Activity the
     * block is dropped without any report, even for open.
     */
    private fun onUi(block: () -> Unit) {
        val activity = activityLease.value ?: return
        activity.runOnUiThread {
            // Drop work for an Activity that has since been replaced or destroyed.
            if (activityLease.value === activity && !activity.isDestroyed) block()
        }
    }

    /**
     * Sizes below 1 are raised to 1.0, so width 0.4 becomes 1.0. The frame is stored even without
     * a surface, and create applies it later.
     */
    @JvmStatic
    fun setFrame(x: Double, y: Double, width: Double, height: Double) = onUi {
        desiredFrame =
            FrameSpec(
                x,
                y,
                if (width < 1) 1.0 else width,
                if (height < 1) 1.0 else height,
            )
        webView?.let { applyFrame(it) }
    }

    /**
     * Queues the request, reuses or creates the surface, and loads only once the proxy is armed. A
     * second open before the proxy callback replaces the queued one, so only the last request
     * loads.
     */
    @JvmStatic
    fun open(url: String, navigationId: Long) = onUi {
        pendingOpen = PendingOpen(url, navigationId)
        val surviving = webView
        val webView = surviving ?: create()
        if (webView == null) {
            Log.e(TAG, "open($url): the surface could not be created")
            failed(url, "the browser surface could not be created", navigationId)
            return@onUi
        }
        // A surface that outlived a failed arm arms the proxy again, with the config's port.
        if (surviving != null && !proxyReady && !proxyApplying) {
            // A config read failure maps to port 0, which fails the queued open.
            val port =
                try {
                    JSONObject(nativeBrowsingConfig()).optInt("proxyPort")
                } catch (_: Throwable) {
                    0
                }
            applyProxy(port)
        }
        // If the proxy is already armed, the load can start now; otherwise
        // the proxy-ready callback loads it.
        if (proxyReady) loadPending(webView)
    }

    /**
     * Hands an http or https URL that has a host to another app through ACTION_VIEW with
     * CATEGORY_BROWSABLE. It returns false when there is no Activity, for a URL such as mailto:x,
     * or when startActivity throws.
     */
    @JvmStatic
    fun openExternal(url: String): Boolean {
        val activity = activityLease.value ?: return false
        val uri =
            try {
                Uri.parse(url)
            } catch (_: Throwable) {
                return false
            }
        // Only complete web URLs with a host are eligible.
        if ((uri.scheme != "http" && uri.scheme != "https") || uri.host.isNullOrEmpty()) {
            return false
        }
        return try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE),
            )
            true
        } catch (t: Throwable) {
            Log.e(TAG, "could not open the system browser", t)
            false
        }
    }

    /**
     * Clears suppression. While a navigation is queued, leaving or unstarted, the view only
     * becomes INVISIBLE and nothing is reported; otherwise it becomes VISIBLE and the current
     * state is reported under activeNavigationId.
     */
    @JvmStatic
    fun show() = onUi {
        suppressed = false
        webView?.let {
            it.visibility = if (leaving != null || pendingOpen != null || replacementPending) View.INVISIBLE else View.VISIBLE
            if (leaving == null && pendingOpen == null && !replacementPending) {
                report(it, activeNavigationId, loading = pageLoading)
            }
        }
    }

    /**
     * Back is reported unavailable while hidden, matching report, which only passes true for a
     * VISIBLE view.
     */
    @JvmStatic
    fun hide() = onUi {
        suppressed = true
        onCanGoBackChanged?.invoke(false)
        webView?.visibility = View.GONE
    }

    /**
     * Records both the view's URL and the tracked URL, so onReceivedError swallows the
     * cancellation error for either. Clearing leaving and the replacement flags first lets reveal
     * show the view, and the page is then reported as not loading.
     */
    @JvmStatic
    fun stop() = onUi {
        webView?.let { webView ->
            stoppedUrls.clear()
            webView.url?.let { stoppedUrls.add(it) }
            currentMainFrameUrl?.let { stoppedUrls.add(it) }
            webView.stopLoading()
            leaving = null
            replacementPending = false
            replacementStarted = false
            pageLoading = false
            reveal(webView, webView.url)
            report(webView, activeNavigationId, loading = false)
        }
    }

    /**
     * Clearing stoppedUrls makes an error from the new navigation count as a real failure.
     */
    @JvmStatic
    fun back() = onUi {
        stoppedUrls.clear()
        webView?.let { if (it.canGoBack()) it.goBack() }
    }

    @JvmStatic
    fun forward() = onUi {
        stoppedUrls.clear()
        webView?.let { if (it.canGoForward()) it.goForward() }
    }

    @JvmStatic
    fun reload() = onUi {
        stoppedUrls.clear()
        webView?.reload()
    }

    /**
     * Sends a failure along with the view's current history flags. A throwing nativeFailed is only
     * logged, so the caller's cleanup still runs.
     */
    private fun failed(url: String, reason: String, navigationId: Long) {
        try {
            nativeFailed(url, reason, navigationId, webView?.canGoBack() == true, webView?.canGoForward() == true)
        } catch (t: Throwable) {
            Log.e(TAG, "failed: nativeFailed failed", t)
        }
    }

    /**
     * True when the WebView supports the process proxy override. Never throws.
     */
    @JvmStatic
    fun isAvailable(): Boolean =
        try {
            WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
        } catch (_: Throwable) {
            false
        }

    /**
     * Re-attaching the same Activity keeps the surface; a different Activity first destroys it.
     * Errors from nativeAttach are ignored.
     */
    fun attach(activity: Activity) {
        if (activityLease.value !== activity) {
            // A different Activity: the previous one's surface must not be reused.
            destroyOwnedSurface()
            activityLease.value = activity
        }
        try {
            nativeAttach()
        } catch (_: Throwable) {
        }
    }

    /**
     * Ignored unless this Activity holds the lease, so a late detach from an old Activity cannot
     * destroy the new one's surface.
     */
    fun detach(activity: Activity) {
        if (activityLease.value !== activity) return
        activityLease.value = null
        destroyOwnedSurface()
    }

    private external fun nativeAttach()

    private external fun nativeBrowsingConfig(): String

    private external fun nativeFailed(
        url: String,
        reason: String,
        navigationId: Long,
        canGoBack: Boolean,
        canGoForward: Boolean,
    )

    private external fun nativeNavigated(
        url: String,
        verified: Boolean,
        blocked: Boolean,
        canGoBack: Boolean,
        canGoForward: Boolean,
        loading: Boolean,
        navigationId: Long,
    )

    private external fun nativeIsHandshakeHost(host: String): Boolean

    private external fun nativeVerdictFor(url: String): Int

    /**
     * Built once per surface with the generation current at creation. Each callback first checks
     * isCurrentView and returns, or cancels in the TLS case, when the view is stale.
     */
    private class Client(private val generation: Long) : WebViewClient() {
        private fun isCurrentView(view: WebView): Boolean = webView === view && surfaceGeneration == generation

        override fun onPageStarted(
            view: WebView,
            url: String,
            favicon: Bitmap?,
        ) {
            if (!isCurrentView(view)) return
            currentMainFrameUrl = url
            pageLoading = true
            // With leaving null, for example after a reload, any start counts as the replacement
            // beginning.
            if (replacementPending && (leaving == null || url != leaving)) {
                replacementStarted = true
            }
            report(view, navigationIdFor(view, url), url, loading = true)
        }

        override fun onPageCommitVisible(
            view: WebView,
            url: String,
        ) {
            if (!isCurrentView(view)) return
            // Commits for a URL matching neither the tracked main frame nor view.url are ignored,
            // such as a late commit of an earlier page.
            if (currentMainFrameUrl != null && currentMainFrameUrl != url && view.url != url) return
            currentMainFrameUrl = url
            reveal(view, url)
            report(view, navigationIdFor(view, url), url, loading = true)
        }

        override fun onPageFinished(
            view: WebView,
            url: String,
        ) {
            if (!isCurrentView(view)) return
            // Skipped for the outgoing page, for a replacement that has not started or is below
            // 100 percent progress, and for URLs unrelated to the tracked frame. Only otherwise
            // does loading end and the view reveal.
            if (
                (leaving != null && url == leaving) ||
                (replacementPending && (!replacementStarted || view.progress < 100)) ||
                (currentMainFrameUrl != null && currentMainFrameUrl != url && view.url != url)
            ) {
                return
            }
            pageLoading = false
            currentMainFrameUrl = url
            reveal(view, url)
            report(view, navigationIdFor(view, url), url, loading = false)
        }

        override fun doUpdateVisitedHistory(
            view: WebView,
            url: String,
            isReload: Boolean,
        ) {
            if (!isCurrentView(view)) return
            // While loading, a history update for another URL cannot overwrite the tracked main
            // frame.
            if (pageLoading && currentMainFrameUrl != null && currentMainFrameUrl != url) return
            currentMainFrameUrl = url
            report(view, navigationIdFor(view, url), url)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            if (!isCurrentView(view)) return
            Log.e(TAG, "load error main=${request.isForMainFrame} ${request.url}: ${error.description}")
            // Errors for subresources are logged and nothing more.
            if (!request.isForMainFrame) return
            val failedUrl = request.url?.toString().orEmpty()
            if (leaving != null && failedUrl == leaving) return
            // A replacement that has not started yet is not failed by this error.
            if (replacementPending && !replacementStarted) return
            // When nothing is tracked and view.url is empty, any main-frame error is accepted.
            val navigationUrl = currentMainFrameUrl ?: view.url
            // Only the current main-frame navigation can fail.
            if (!navigationUrl.isNullOrEmpty() && failedUrl != navigationUrl) return
            // A user stop is not reported as a failure.
            if (!pageLoading && stoppedUrls.contains(failedUrl)) {
                // The stop marker is used once, so a later failure of the same URL is reported.
                stoppedUrls.clear()
                return
            }
            val navigationId = navigationIdFor(view, failedUrl)
            leaving = null
            replacementPending = false
            replacementStarted = false
            pageLoading = false
            // The view is hidden on failure until a later reveal or show.
            view.visibility = View.GONE
            failed(failedUrl, error.description?.toString() ?: "the page could not be loaded", navigationId)
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError,
        ) {
            // TLS errors for a replaced surface are cancelled.
            if (!isCurrentView(view)) {
                handler.cancel()
                return
            }
            val host =
                try {
                    URI(error.url).host.orEmpty()
                } catch (_: Throwable) {
                    ""
                }
            // A null anchor is read again from the config here and cached on success.
            val trusted = anchor ?: loadAnchor(
                try {
                    JSONObject(nativeBrowsingConfig()).optString("caCertPath")
                } catch (_: Throwable) {
                    ""
                }
            ).also { anchor = it }
            // Each check must pass. An empty host, a missing anchor, a non-handshake host, or any
            // listed error besides SSL_UNTRUSTED cancels the request.
            if (
                host.isEmpty() ||
                trusted == null ||
                !nativeIsHandshakeHost(host) ||
                !isOnlyUntrusted(error)
            ) {
                handler.cancel()
                return
            }
            val presented = presentedCertificate(error.certificate)
            if (presented == null) {
                handler.cancel()
                return
            }
            // The leaf must be signed directly by the anchor's key and lie within its validity
            // dates, so a chain with an intermediate fails verify and is cancelled.
            try {
                presented.verify(trusted.publicKey)
                presented.checkValidity()
                handler.proceed()
            } catch (_: Throwable) {
                handler.cancel()
            }
        }
    }

    /**
     * Ends the replacement state and shows the view unless the URL is the outgoing page or the
     * replacement has not yet started. stop, onPageCommitVisible and onPageFinished call it.
     */
    private fun reveal(
        view: WebView,
        url: String?,
    ) {
        if (leaving != null && url == leaving) {
            return
        }
        if (replacementPending && !replacementStarted) {
            return
        }
        leaving = null
        replacementPending = false
        replacementStarted = false
        view.visibility = if (suppressed) View.GONE else View.VISIBLE
    }

    /**
     * The view's own URL, an empty URL or a null view.url gets activeNavigationId. Any other URL
     * gets its recorded id or else previousNavigationId, and the result is stored. Example: active
     * 7, previous 6, view on b, a callback for a with no entry returns 6 and records a as 6.
     */
    private fun navigationIdFor(view: WebView, url: String?): Long {
        val key = url.orEmpty()
        val navigationId =
            if (key.isNotEmpty() && view.url != null && key != view.url) {
                navigationIds[key] ?: previousNavigationId
            } else {
                activeNavigationId
            }
        if (key.isNotEmpty()) {
            navigationIds[key] = navigationId
        }
        return navigationId
    }

    /**
     * loading defaults to pageLoading. verified needs a finished https URL with verdict 1 or 2,
     * and blocked needs a finished URL with verdict 2. An empty URL skips nativeVerdictFor and
     * uses 0.
     */
    private fun report(
        view: WebView,
        navigationId: Long,
        url: String? = null,
        loading: Boolean? = null,
    ) {
        val currentUrl = url ?: view.url.orEmpty()
        val verdict = if (currentUrl.isEmpty()) 0 else nativeVerdictFor(currentUrl)
        val isLoading = loading ?: pageLoading
        // The back listener gets true only while the view is actually VISIBLE.
        onCanGoBackChanged?.invoke(view.canGoBack() && view.visibility == View.VISIBLE)
        try {
            nativeNavigated(
                currentUrl,
                !isLoading && currentUrl.startsWith("https://") && (verdict == 1 || verdict == 2),
                !isLoading && verdict == 2,
                view.canGoBack(),
                view.canGoForward(),
                isLoading,
                navigationId,
            )
        } catch (t: Throwable) {
            Log.e(TAG, "report: nativeNavigated failed", t)
        }
    }

    /** True when the only error is an untrusted certificate authority. */
    private fun isOnlyUntrusted(error: SslError): Boolean {
        // Returns false when SSL_UNTRUSTED is absent, even if no other error is set.
        val disqualifying = intArrayOf(
            SslError.SSL_NOTYETVALID,
            SslError.SSL_IDMISMATCH,
            SslError.SSL_EXPIRED,
            SslError.SSL_DATE_INVALID,
            SslError.SSL_INVALID,
        )
        if (!error.hasError(SslError.SSL_UNTRUSTED)) return false
        for (code in disqualifying) if (error.hasError(code)) return false
        return true
    }

    /** The leaf certificate WebView was presented, read from its saved-state Bundle. */
    private fun presentedCertificate(certificate: SslCertificate): X509Certificate? {
        // Parses the DER bytes stored under x509-certificate in the Bundle from saveState. A
        // missing key or a parse failure gives null.
        try {
            val bundle = SslCertificate.saveState(certificate)
            bundle?.getByteArray("x509-certificate")?.let { der ->
                val parsed = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream())
                (parsed as? X509Certificate)?.let { return it }
            }
        } catch (_: Throwable) {
            // An unreadable certificate counts as none presented.
        }
        return null
    }

    /**
     * Strips the PEM markers and all whitespace, then Base64-decodes and parses. A missing file,
     * bad Base64 or content that is not a certificate yields null.
     */
    private fun loadAnchor(path: String?): X509Certificate? {
        if (path.isNullOrEmpty()) return null
        return try {
            val pem = File(path).readText()
                .replace("-----BEGIN CERTIFICATE-----", "")
                .replace("-----END CERTIFICATE-----", "")
                .replace(Regex("\\s"), "")
            val der = Base64.decode(pem, Base64.DEFAULT)
            CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
        } catch (_: Throwable) {
            null
        }
    }

    private const val TAG = "SiteBrowser"
}
